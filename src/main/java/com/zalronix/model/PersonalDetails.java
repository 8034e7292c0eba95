/*
 * Holds the details as plain fields with no checks. Values come in either through the full
 * constructor or through the no-arg one plus setters. zipCode, dateOfBirth and emailVerified have
 * no setters, so after the no-arg constructor they stay null, null and false.
 */
package com.zalronix.model;

import java.time.LocalDate;

/**
 * Personal details of someone opening an account (the account wizard and the Open Account dialog).
 */
public class PersonalDetails {
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String country;
    private String city;
    private String address;
    private String zipCode;
    /**
     * A date with no time or zone.
     */
    private LocalDate dateOfBirth;
    private boolean emailVerified;

    /**
     * Every field starts null, and emailVerified starts false.
     */
    public PersonalDetails() {
    }

    /**
     * Stores each argument as given; nulls are accepted, and no field is validated or trimmed.
     */
    public PersonalDetails(String firstName, String lastName, String email, String phoneNumber, String country,
                           String city, String address, String zipCode, LocalDate dateOfBirth, boolean emailVerified) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.country = country;
        this.city = city;
        this.address = address;
        this.zipCode = zipCode;
        this.dateOfBirth = dateOfBirth;
        this.emailVerified = emailVerified;
    }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    /**
     * Read-only here: only the full constructor sets zipCode, dateOfBirth and emailVerified.
     */
    public String getZipCode() { return zipCode; }
    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public boolean isEmailVerified() { return emailVerified; }
}
