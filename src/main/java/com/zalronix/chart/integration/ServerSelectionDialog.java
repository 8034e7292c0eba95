/*
 * Shows a modal JavaFX window where the user types a broker name, sees matching servers, and picks
 * one. Each search text of two or more trimmed characters is passed to
 * ServerDiscovery.fetchServers on its own background thread, and the results are posted back to
 * the list on the FX thread. Picking a server by Connect or double-click writes its details into
 * the ServerConfig singleton, records it, and closes the window. showAndWait blocks until the
 * window closes, then builds a Result from the recorded pick. In forced mode there is no Cancel
 * button, and close requests are refused until a server has been picked.
 */
package com.zalronix.chart.integration;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Server selection dialog for multi-server login.
 * <p>
 * Fetches available servers matching the typed broker name and shows
 * a searchable list. User selects a server to connect to (different
 * brokers, demo/live).
 * <p>
 * <b>Modes:</b>
 * <ul>
 *   <li>{@link #show(javafx.stage.Window)} — optional, can cancel</li>
 *   <li>{@link #showForced(javafx.stage.Window)} — cannot close
 *       without selecting</li>
 * </ul>
 */
public final class ServerSelectionDialog {

    /**
     * Only the static entry points are used, so no instance can be made.
     */
    private ServerSelectionDialog() {}

    /**
     * The outcome of one dialog run. showAndWait sets selected to true only together with a
     * non-null serverInfo.
     */
    public static class Result {
        public final boolean selected;
        public final ServerDiscovery.ServerInfo serverInfo;

        public Result(boolean selected, ServerDiscovery.ServerInfo serverInfo) {
            this.selected = selected;
            this.serverInfo = serverInfo;
        }

        /**
         * Cancelled means no selection and a null serverInfo, returned whenever the window closes
         * without a pick.
         */
        public static Result cancelled() {
            return new Result(false, null);
        }
    }

    /**
     * Optional dialog — user can cancel.
     */
    public static Result show(Window owner) {
        return showAndWait(owner, false);
    }

    /**
     * Forced dialog — cannot be dismissed without selecting a server.
     */
    public static Result showForced(Window owner) {
        return showAndWait(owner, true);
    }

    /**
     * Creates a Stage, so it must run on the JavaFX application thread. It returns only after the
     * window has closed.
     */
    public static Result showAndWait(Window owner, boolean forced) {
        Stage dialog = new Stage();
        dialog.setTitle(forced ? "Welcome — Choose Your Broker" : "Servers");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        if (owner != null) dialog.initOwner(owner);

        // This is a one-element array because lambdas can capture only effectively final locals.
        // doConnect sets it before closing, and the close-request handler reads it to tell whether
        // a pick was made.
        final boolean[] selected = {false};

        // If forced, prevent closing via X button
        if (forced) {
            // Consuming the event keeps the window open. The warning is owned by the dialog so it
            // stays above it, and after the warning is dismissed the user is back in the dialog.
            dialog.setOnCloseRequest(ev -> {
                if (!selected[0]) {
                    ev.consume(); // block close
                    javafx.scene.control.Alert warn = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.WARNING);
                    warn.initOwner(dialog);
                    warn.setTitle("Selection Required");
                    warn.setHeaderText("Please choose a broker to continue");
                    warn.setContentText("The platform needs to know which broker to connect to.\n"
                            + "Search for your broker by name and double-click to select.");
                    warn.showAndWait();
                }
            });
        }

        // ── Layout ──
        VBox root = new VBox(10);
        root.setPadding(new Insets(16));
        root.setPrefWidth(420);
        // The forced layout is taller to make room for the welcome box and separator added just
        // below.
        root.setPrefHeight(forced ? 480 : 450);
        root.setStyle("-fx-background-color: #F5F5F5;");

        // Forced mode: show welcome message
        if (forced) {
            Label welcomeTitle = new Label("Welcome to BS Trader!");
            welcomeTitle.setStyle("-fx-font-size: 16; -fx-font-weight: bold; -fx-text-fill: #2C5282;");

            Label welcomeSub = new Label("Please select your broker to start trading.");
            welcomeSub.setStyle("-fx-font-size: 12; -fx-text-fill: #555;");

            VBox welcomeBox = new VBox(4);
            welcomeBox.setPadding(new Insets(0, 0, 8, 0));
            welcomeBox.getChildren().addAll(welcomeTitle, welcomeSub);
            root.getChildren().add(welcomeBox);
            root.getChildren().add(new Separator());
        }

        // Search field
        Label searchLabel = new Label(forced ? "Search for your broker" : "Connect to Another Server");
        searchLabel.setStyle("-fx-font-size: 12; -fx-font-weight: bold; -fx-text-fill: #555;");

        TextField searchField = new TextField();
        searchField.setPromptText("Search broker name...");
        searchField.setStyle("-fx-font-size: 12;");

        // Server list
        ListView<ServerDiscovery.ServerInfo> listView = new ListView<>();
        listView.setPrefHeight(220);
        listView.setPlaceholder(new Label("Enter broker name to search"));

        // Builds a new row graphic on every non-empty update. Empty or null cells clear both text
        // and graphic, so a reused cell does not keep showing an earlier server. Non-empty cells
        // set only the graphic, never the text.
        listView.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ServerDiscovery.ServerInfo item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    HBox row = new HBox(8);
                    row.setAlignment(Pos.CENTER_LEFT);

                    VBox info = new VBox(1);
                    Label nameLabel = new Label(item.brokerName);
                    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12;");

                    HBox details = new HBox(6);
                    Label serverLabel = new Label(item.serverName);
                    serverLabel.setStyle("-fx-font-size: 10; -fx-text-fill: #777;");

                    Label typeLabel = new Label(item.serverType);
                    // Only a serverType exactly equal to "DEMO" gets the orange badge. Any other
                    // value, including null, gets the green one, because equals is called on the
                    // constant.
                    typeLabel.setStyle("-fx-font-size: 9; -fx-font-weight: bold; -fx-padding: 1 5; "
                            + ("DEMO".equals(item.serverType)
                            ? "-fx-text-fill: #E65100; -fx-background-color: #FFF3E0; -fx-background-radius: 3;"
                            : "-fx-text-fill: #2E7D32; -fx-background-color: #E8F5E9; -fx-background-radius: 3;"));

                    details.getChildren().addAll(serverLabel, typeLabel);
                    info.getChildren().addAll(nameLabel, details);
                    row.getChildren().add(info);
                    setGraphic(row);
                }
            }
        });

        // Status label
        Label statusLabel = new Label("");
        statusLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10;");

        // Search on typing
        searchField.textProperty().addListener((obs, oldV, newV) -> {
            // Texts shorter than two characters after trimming clear the list. The hint appears
            // whenever the raw text is non-empty. For example, "a" and "  " both show "Type at
            // least 2 characters", while "" shows nothing.
            if (newV == null || newV.trim().length() < 2) {
                listView.getItems().clear();
                statusLabel.setText(newV != null && !newV.isEmpty()
                        ? "Type at least 2 characters" : "");
                return;
            }

            statusLabel.setText("Searching...");
            // The trimmed text is captured once. It is both the search term and the key the reply
            // is later checked against.
            String query = newV.trim();
            // Each keystroke with two or more characters starts its own thread, and nothing orders
            // their replies. A reply is applied only while its query still matches the field, so
            // a slow reply for an earlier query is dropped.
            new Thread(() -> {
                List<ServerDiscovery.ServerInfo> servers = ServerDiscovery.fetchServers(query);
                // List and label changes must happen on the FX thread, so the result is handed
                // over through runLater.
                javafx.application.Platform.runLater(() -> {
                    String current = searchField.getText();
                    if (current == null || !query.equals(current.trim())) return;
                    listView.getItems().clear();
                    listView.getItems().addAll(servers);
                    statusLabel.setText(servers.isEmpty()
                            ? "No servers found" : servers.size() + " server(s) found");
                });
            }, "ServerSearch").start();
        });

        // ── Connect button ──
        final ServerDiscovery.ServerInfo[] chosen = {null};

        Button connectBtn = new Button("Connect");
        connectBtn.setStyle("-fx-padding: 6 24; -fx-background-color: #2C5282; "
                + "-fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 4;");
        // Starts disabled because nothing is selected yet. The selection listener below enables
        // it.
        connectBtn.setDisable(true);

        // Shared by the Connect button and double-click. With no selection it does nothing and the
        // dialog stays open. Otherwise it records the server in ServerConfig first, then sets
        // chosen and the flag, and closes last, which lets the blocked showAndWait continue.
        Runnable doConnect = () -> {
            ServerDiscovery.ServerInfo sel = listView.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // Save to ServerConfig
                ServerConfig.getInstance().setActiveServer(
                        sel.apiUrl,
                        sel.wsUrl,
                        sel.brokerId,
                        sel.brokerName,
                        sel.serverName,
                        sel.serverType,
                        sel.logoUrl);
                chosen[0] = sel;
                selected[0] = true;
                dialog.close();
            }
        };

        // When a new search clears the list, the selection becomes null, and this disables Connect
        // again.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            connectBtn.setDisable(newV == null);
        });

        connectBtn.setOnAction(e -> doConnect.run());

        // Double-click to connect
        listView.setOnMouseClicked(e -> {
            // A double-click connects only when an item is selected. A single click just selects
            // it.
            if (e.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                doConnect.run();
            }
        });

        // Bottom bar
        HBox bottomBar = new HBox(8);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);

        if (!forced) {
            // Only show Cancel if not forced
            Button cancelBtn = new Button("Cancel");
            cancelBtn.setStyle("-fx-padding: 6 16;");
            // Closing here leaves chosen null, so the caller gets Result.cancelled().
            cancelBtn.setOnAction(e -> dialog.close());
            bottomBar.getChildren().add(cancelBtn);
        }

        bottomBar.getChildren().add(connectBtn);

        root.getChildren().addAll(searchLabel, searchField, listView, statusLabel, bottomBar);

        dialog.setScene(new Scene(root));
        // Blocks until doConnect, Cancel or an accepted close request ends the dialog.
        dialog.showAndWait();

        // When a server was picked, selected is true and serverInfo is the chosen item. Otherwise
        // the cancelled result is returned.
        return chosen[0] != null ? new Result(true, chosen[0]) : Result.cancelled();
    }
}
