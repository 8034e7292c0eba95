/*
 * Tree node that carries one extra untyped object beside its displayed value; callers set it and
 * must cast it when reading it back.
 */
package com.zalronix.controller;

import javafx.scene.control.TreeItem;

public class UserDataTreeItem<T> extends TreeItem<T> {
    private Object userData;

    public UserDataTreeItem(T value) {
        super(value);
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }
}
