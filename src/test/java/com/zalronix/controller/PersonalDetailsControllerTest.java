package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonalDetailsControllerTest {

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void nextStaysDisabledUntilTheOtpIsVerified() throws Exception {
        FXMLLoader loader = FxTestSupport.show("PersonalDetails.fxml");
        DialogPane pane = loader.getRoot();
        FxTestSupport.settle(200);
        Node next = FxTestSupport.onFx(() -> pane.lookupButton(ButtonType.NEXT));
        assertTrue(next.isDisabled());

        FxTestSupport.withMessagesAnswered(() -> {
            ((TextField) pane.lookup("#phoneField")).setText("+962791234567");
            ((Button) pane.lookup("#sendOtpButton")).fire();
        });
        Matcher code = Pattern.compile("the OTP is: (\\d{4})").matcher(String.join("\n", FxTestSupport.messages));
        assertTrue(code.find(), FxTestSupport.messages.toString());

        FxTestSupport.withMessagesAnswered(() -> {
            ((TextField) pane.lookup("#otpField")).setText("x" + code.group(1));
            ((Button) pane.lookup("#verifyOtpButton")).fire();
        });
        assertTrue(next.isDisabled());

        FxTestSupport.withMessagesAnswered(() -> {
            ((TextField) pane.lookup("#otpField")).setText(code.group(1));
            ((Button) pane.lookup("#verifyOtpButton")).fire();
        });
        assertFalse(next.isDisabled());
    }
}
