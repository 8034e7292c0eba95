/*
 * Shows the files under one root folder as a tree and passes a double-clicked file to the callback
 * given at construction. buildItem reads the whole tree from disk recursively when the navigator
 * is built, when setRootFolder changes the root, and on each refresh call. The tree changes only
 * at those points. Folders can be expanded, but only regular files reach the callback.
 */
package com.zalronix.bsl.editor.components;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Project navigator: a tree of the BSL folders (Experts, Indicators, Scripts, Include,
 * Libraries). Double-click on a file opens it through the callback.
 */
public class ProjectNavigator extends VBox {

    private TreeView<File> treeView;
    private Consumer<File> onOpenFile;
    private File rootFolder;

    public ProjectNavigator(String rootPath, Consumer<File> onOpenFile) {
        this.onOpenFile = onOpenFile;
        this.rootFolder = new File(rootPath);
        initializeUI();
        refresh();
    }

    private void initializeUI() {
        Label header = new Label("Navigator");
        header.setStyle("-fx-font-weight: bold; -fx-padding: 5;");

        treeView = new TreeView<>();
        VBox.setVgrow(treeView, Priority.ALWAYS);
        // Cells show the file name only, not the full path.
        treeView.setCellFactory(tv -> new javafx.scene.control.TreeCell<File>() {
            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must have its text reset to null or it would
                // keep a stale name.
                setText(empty || item == null ? null : item.getName());
            }
        });
        treeView.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                TreeItem<File> selected = treeView.getSelectionModel().getSelectedItem();
                // A double-click on a folder does nothing here. Only a regular file, with a
                // callback set, is opened.
                if (selected != null && selected.getValue().isFile() && onOpenFile != null) {
                    onOpenFile.accept(selected.getValue());
                }
            }
        });

        getChildren().addAll(header, treeView);
    }

    /**
     * Replaces the root and rebuilds the whole tree at once.
     */
    public void setRootFolder(String path) {
        this.rootFolder = new File(path);
        refresh();
    }

    /**
     * Rebuilds the tree from disk; folders are listed before files, each sorted by name.
     */
    public void refresh() {
        // Only the root starts expanded, so its direct children show at once and deeper folders
        // start collapsed.
        TreeItem<File> root = buildItem(rootFolder);
        root.setExpanded(true);
        treeView.setRoot(root);
    }

    private TreeItem<File> buildItem(File file) {
        TreeItem<File> item = new TreeItem<>(file);
        // listFiles gives null for an unreadable folder, and plain files are not listed, so both
        // stay leaves.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            // Sorting on !isDirectory puts false (folders) before true (files). Ties go by name,
            // ignoring case, so Include and Scripts come before alpha.txt and Beta.txt.
            Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory())
                .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File child : children) {
                item.getChildren().add(buildItem(child));
            }
        }
        return item;
    }
}
