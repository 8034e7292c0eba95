/*
 * Shows alert entries in a table and checks them every five seconds against live bid and ask
 * prices, playing a sound and counting each trigger. initialize binds the table to a filtered view
 * of masterAlertsList, sets up the columns and context menu, then starts AlertCheckingService on
 * the master list itself. Prices reach cachedPrices through the listener from
 * setMarketWatchController or through onPriceUpdate, and the service reads that cache when the
 * market watch singleton gives no price. The service's background task works on a copy of the list
 * and posts every change to an alert back to the FX thread with Platform.runLater. Create, modify,
 * delete and enable/disable go through a context menu and an FXML editor dialog.
 */
package com.zalronix.controller;

import com.zalronix.model.AlertEntry;
import com.zalronix.chartdata.SoundPlayer;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.HostServices;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;

public class AlertsTabController implements Initializable {

    // --- Поля для Alerts Table ---
    @FXML private TableView<AlertEntry> alertsTable;
    @FXML private TableColumn<AlertEntry, Boolean> alertEnabledColumn;
    @FXML private TableColumn<AlertEntry, String> alertSymbolColumn;
    @FXML private TableColumn<AlertEntry, String> alertConditionColumn;
    @FXML private TableColumn<AlertEntry, Integer> alertCounterColumn;
    @FXML private TableColumn<AlertEntry, Integer> alertLimitColumn;
    @FXML private TableColumn<AlertEntry, String> alertTimeoutColumn;
    // Колонка для Expiration
    @FXML private TableColumn<AlertEntry, LocalDateTime> alertExpirationColumn;
    @FXML private TableColumn<AlertEntry, String> alertActionColumn;

    /**
     * The table and the checking service both read this list, so an entry added here is shown at
     * once and checked from the next pass on.
     */
    private ObservableList<AlertEntry> masterAlertsList = FXCollections.observableArrayList(); // Мастер-список, связанный с таблицей
    /**
     * Built in initialize with a predicate that accepts every entry, so the table shows the whole
     * master list; a stricter predicate would hide rows from the table but not from checking,
     * which reads masterAlertsList.
     */
    private FilteredList<AlertEntry> filteredAlertsList; // Для фильтрации (если нужна)
    // --- Кэш цен для проверки сигналов ---
    private final ConcurrentHashMap<String, double[]> cachedPrices = new ConcurrentHashMap<>();

    // --- Для хранения состояния сработавших сигналов ---
    private final ConcurrentHashMap<String, Long> alertLastTriggered = new ConcurrentHashMap<>();
    private HostServices hostServices;
    private BottomTabsAreaController mainBottomTabsController;
    /**
     * Built with masterAlertsList rather than the filtered view, so rows hidden by a filter are
     * still checked.
     */
    private AlertCheckingService alertCheckingService; // Сервис для фоновой проверки алертов
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // --- Подключаем masterAlertsList к фильтрованному списку ---
        filteredAlertsList = new FilteredList<>(masterAlertsList, p -> true);

        // 1. Настраиваем колонки таблицы
        setupAlertsTableColumns();

        // 2. Связываем таблицу с фильтрованным списком
        if (alertsTable != null) {
            // The filtered view holds the same objects as the master list, so the selected item
            // can be removed from masterAlertsList directly by the delete action.
            alertsTable.setItems(filteredAlertsList); // <-- Привязка данных
        }

        // 3. Настройка контекстного меню
        setupContextMenuForAlertsTable(); // Подключаем контекстное меню

        // 4. --- Запуск фоновой проверки сигналов ---
        alertCheckingService = new AlertCheckingService(masterAlertsList);
        // ScheduledService calls createTask again after each finished pass and starts a new pass
        // at most every five seconds, so each pass works on a fresh copy of the list.
        alertCheckingService.setPeriod(javafx.util.Duration.seconds(5)); // Проверка каждые 5 секунд
        alertCheckingService.start();
        System.out.println("AlertsTabController initialized. Alert checking service started.");
    }

    // --- Метод для установки контроллера MarketWatchAreaController ---
    public void setMarketWatchController(com.zalronix.controller.MarketWatchAreaController controller) {
        // With no controller no listener is registered, and prices then come only from the market
        // watch singleton or from onPriceUpdate.
        if (controller == null) {
        System.err.println("❌ AlertsTabController.setMarketWatchController called with NULL!");
        return;
    }

    // Регистрируем listener напрямую, чтобы кэшировать цены
    controller.addPriceUpdateListener((symbol, bid, ask, timestamp) -> {
        // Each tick replaces the symbol's whole two-element array {bid, ask}, so a reader never
        // mixes the bid of one tick with the ask of another; unlike onPriceUpdate, zero or
        // negative prices are stored here too.
        cachedPrices.put(symbol, new double[]{bid, ask});
    });

    System.out.println("✅ AlertsTabController registered as price listener — cachedPrices will fill on next tick");    }

    /** Lists the alert where Create puts its alerts; the checking service takes it on its next pass. */
    public void addAlert(AlertEntry alert) {
        // Duplicates are not checked: an entry added twice shows and is checked twice, and both
        // copies share one timeout slot because the trigger key is built from symbol, condition
        // and value.
        masterAlertsList.add(alert);
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
    // --- Для установки ссылки на главный BottomTabsAreaController ---
    public void setMainBottomTabsController(BottomTabsAreaController controller) {
        // Without this, delete falls back to the local confirmation dialog, and the editor does
        // not open because the symbol list comes back empty.
        this.mainBottomTabsController = controller;
    }

    private void setupAlertsTableColumns() {
        // Column setup is skipped entirely when the table was not injected, which leaves the
        // columns without value factories.
        if (alertsTable == null) {
            System.err.println("AlertsTabController: alertsTable is null in setupAlertsTableColumns.");
            return;
        }

// --- Стиль таблицы — чёрный текст ---
    alertsTable.setStyle(
        "-fx-selection-bar: #CCE8FF; " +
        "-fx-selection-bar-non-focused: #E0E0E0; " +
        "-fx-background-color: white; " +
        "-fx-table-cell-border-color: #E8E8E8;"
    );

    // Кастомный RowFactory для красивого выделения
    alertsTable.setRowFactory(tv -> {
        // Each inline style call replaces the row's whole style, so both branches below repeat the
        // black text fill.
        TableRow<AlertEntry> row = new TableRow<>();
        
        // Чёрный текст всегда
        row.setStyle("-fx-text-fill: #000000;"); // Всегда чёрный

        // Выделение строки
        row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            // Only selection changes restyle the row; until its first selection change a row keeps
            // just the text colour set when it was made.
            if (isSelected) {
                row.setStyle("-fx-background-color: #CCE8FF; -fx-text-fill: #000000;");
            } else {
                row.setStyle("-fx-background-color: white; -fx-text-fill: #000000;");
            }
        });

        return row;
    });
        // Настраиваем колонку "Enabled" с чекбоксом
        alertEnabledColumn.setCellValueFactory(new PropertyValueFactory<>("enabled"));
        // The check box reflects the enabled value, and it can only be toggled when the table, the
        // column and the cell are all editable.
        alertEnabledColumn.setCellFactory(CheckBoxTableCell.forTableColumn(alertEnabledColumn));
        alertEnabledColumn.setEditable(true); // Делаем колонку редактируемой

        // --- Обработчик изменения состояния чекбокса "Enabled" ---
        alertEnabledColumn.setOnEditCommit(event -> {
            // Guards against an edit event with no row value; otherwise the new check box state is
            // written to the entry.
            AlertEntry alert = event.getRowValue();
            if (alert != null) {
                alert.setEnabled(event.getNewValue());
            }
        });

        // Настраиваем остальные колонки
        alertSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));

        // --- Настройка отображения Condition + Value ---
        alertConditionColumn.setCellValueFactory(cellData -> {
            AlertEntry alert = cellData.getValue();
            if (alert != null) {
                // For condition "Bid >" and value 1.105 the cell shows "Bid > 1.105"; the property
                // is built fresh and not bound, so the text only changes when the table is
                // refreshed.
                return new javafx.beans.property.SimpleStringProperty(alert.getCondition() + " " + alert.getValue());
            }
            return new javafx.beans.property.SimpleStringProperty("");
        });
        // --- КОНЕЦ: Настройка отображения Condition + Value ---

        // Counter column
        alertCounterColumn.setCellValueFactory(new PropertyValueFactory<>("counter"));

        // Limit column
        alertLimitColumn.setCellValueFactory(new PropertyValueFactory<>("maxIterations"));

        // The timeout is shown as free text; parseTimeoutMs turns it into milliseconds when
        // checking.
        alertTimeoutColumn.setCellValueFactory(new PropertyValueFactory<>("timeout"));
        alertActionColumn.setCellValueFactory(new PropertyValueFactory<>("action"));


// --- Настройка колонки "Expiration" ---
alertExpirationColumn.setCellValueFactory(new PropertyValueFactory<>("expiration"));

// Форматированное отображение даты и времени
alertExpirationColumn.setCellFactory(column -> {
    return new TableCell<AlertEntry, LocalDateTime>() {
        // Each cell keeps its own formatter; seconds are dropped, so 14:05:59 on a day shows as
        // that date and 14:05.
        private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        @Override
        protected void updateItem(LocalDateTime item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                // Cells are reused between rows, so empty or null cells must clear any text left
                // from a previous item.
                setText(null);
            } else {
                // Даты до 01.01.1971 = "бессрочно"
                if (item.isBefore(java.time.LocalDate.of(1971, 1, 1).atStartOfDay())) {
                    // Any expiration before 1971-01-01 00:00 marks an alert with no expiration and
                    // shows as None; the checking service uses the same cutoff, so such alerts
                    // never expire.
                    setText("None");
                } else {
                    setText(formatter.format(item));
                }
            }
        }
    };
});
// --- КОНЕЦ: Настройка колонки "Expiration" ---
    }



    // --- Контекстное меню для таблицы Alerts ---
    private void setupContextMenuForAlertsTable() {
        // Without a table there is nothing to attach the menu to, so no menu actions exist at all.
        if (alertsTable == null) {
            System.err.println("AlertsTabController: alertsTable is null, cannot setup context menu.");
            return;
        }

        // One menu object is reused; its items are rebuilt on every right-click so they match the
        // current selection.
        final ContextMenu contextMenu = new ContextMenu();
        
        MenuItem createAlertItem = new MenuItem("Create Alert");
        createAlertItem.setOnAction(event -> {
            // A null entry tells the editor to build a new alert instead of editing one.
            openAlertEditorDialog(null); // null - создание нового
        });
        
        MenuItem modifyAlertItem = new MenuItem("Modify Alert");
        modifyAlertItem.setOnAction(event -> {
            // The selection is read when the item is clicked, not when the menu was opened.
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                openAlertEditorDialog(selectedAlert); // Передаем существующий алерт для редактирования
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to modify.");
            }
        });
        
        MenuItem deleteAlertItem = new MenuItem("Delete Alert");
        deleteAlertItem.setOnAction(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                boolean confirmed = false;

                if (mainBottomTabsController != null) {
                    // The main controller's dialog answers synchronously, so the removal below
                    // follows directly on a true result.
                    confirmed = mainBottomTabsController.showConfirmationDialog("Delete Alert", "Are you sure you want to delete the alert for " + selectedAlert.getSymbol() + "?");
                } else {
                    // Fallback: локальный диалог, удаление выполняется в callback после подтверждения
                    showAlert(Alert.AlertType.CONFIRMATION, "Delete Alert", "Are you sure you want to delete the alert for " + selectedAlert.getSymbol() + "?", () -> {
                        // On the fallback path removal happens only inside this Yes callback;
                        // confirmed stays false there, so the check below never removes the entry
                        // a second time.
                        masterAlertsList.remove(selectedAlert);
                    });
                }

                if (confirmed) {
                    masterAlertsList.remove(selectedAlert);
                }
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to delete.");
            }
        });
        
        MenuItem enableDisableItem = new MenuItem();
        enableDisableItem.setOnAction(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            if (selectedAlert != null) {
                // The task reads isEnabled from the same entry object, so the toggle is seen by
                // the checking service from its next look at this alert.
                selectedAlert.setEnabled(!selectedAlert.isEnabled());
            } else {
                showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an alert to enable/disable.");
            }
        });
        
        // --- Определяем, что показывать при клике мышью по таблице ---
        alertsTable.setOnContextMenuRequested(event -> {
            AlertEntry selectedAlert = alertsTable.getSelectionModel().getSelectedItem();
            // Rebuilding keeps the toggle label right; for an enabled alert it reads "Disable
            // Alert", for a disabled one "Enable Alert".
            contextMenu.getItems().clear(); // Очищаем меню перед добавлением новых пунктов
            
            contextMenu.getItems().add(createAlertItem); // Всегда показываем "Create Alert"
            
            if (selectedAlert != null) {
                enableDisableItem.setText(selectedAlert.isEnabled() ? "Disable Alert" : "Enable Alert");
                // With no selection the menu holds only Create Alert; modify, delete and toggle
                // appear only for a selected row.
                contextMenu.getItems().addAll(new SeparatorMenuItem(), modifyAlertItem, deleteAlertItem, enableDisableItem);
            }
            
            if (!contextMenu.getItems().isEmpty()) {
                javafx.stage.Window window = alertsTable.getScene() != null ? alertsTable.getScene().getWindow() : null;
                if (window != null) {
                    // Shown at the click's screen position, owned by the table's window when one
                    // exists and anchored to the table node otherwise.
                    contextMenu.show(window, event.getScreenX(), event.getScreenY());
                } else {
                    // Если scene или window нет, используем alertsTable как fallback
                    contextMenu.show(alertsTable, event.getScreenX(), event.getScreenY());
                }
            }
            // Consuming stops the request from travelling further up the scene graph.
            event.consume(); // Поглощаем событие
        });
    }

    /**
     * Открывает диалоговое окно для создания или редактирования алерта.
     * @param alertEntry существующий алерт для редактирования, или null для создания нового.
     */
    private void openAlertEditorDialog(AlertEntry alertEntry) {
        try {
            System.out.println("═══════════════════════════════════════════════════════════════");
System.out.println("🔔 Opening Alert Editor Dialog...");
System.out.println("═══════════════════════════════════════════════════════════════");
            // The path is absolute on the classpath; if the file is missing, load throws and the
            // catch below shows an error dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AlertEditorDialog.fxml"));
            Parent root = loader.load();

            AlertEditorDialogController controller = loader.getController();

            // --- ПЕРЕДАЕМ СПИСОК СИМВОЛОВ В AlertEditorDialogController ---
            // Получаем список доступных символов из MarketWatch через mainBottomTabsController
            // --- ОТЛАДОЧНАЯ ИНФОРМАЦИЯ ---
            System.out.println("📊 Requesting symbols...");
            System.out.println("   mainBottomTabsController = " + mainBottomTabsController);
            // May return an empty list or null; both end the method with a warning before any
            // dialog is built.
            List<String> availableSymbols = getAvailableSymbolsFromMarketWatch(); // <-- Используем метод, который обращается к mainBottomTabsController
            System.out.println("📊 Received symbols: " + (availableSymbols != null ? availableSymbols.size() : "null") + " symbols");
            // --- ОТЛАДОЧНАЯ ИНФОРМАЦИЯ КОНЕЦ ---
            // --- ПРОВЕРКА СПИСКА СИМВОЛОВ ---
if (availableSymbols == null || availableSymbols.isEmpty()) {
    System.err.println("❌ WARNING: No symbols available!");
    showAlert(Alert.AlertType.WARNING, "No Symbols", "No symbols found in Market Watch. Please add symbols first.");
    // Returning here means neither create nor modify is possible until Market Watch has at least
    // one symbol.
    return;
}
            // Если редактируем существующий алерт, заполняем поля
            // (before the symbols: an alert being edited keeps its level instead of the live price)
            if (alertEntry != null) {
                controller.setAlertEntry(alertEntry);
            }

            controller.setAvailableSymbols(availableSymbols);
            System.out.println("✅ Passed " + availableSymbols.size() + " symbols to dialog");
            // --- КОНЕЦ: Передаем список символов ---

            Dialog<ButtonType> dialog = new Dialog<>();
            // The title follows the same null test that later decides between adding and
            // refreshing.
            dialog.setTitle(alertEntry == null ? "Create New Alert" : "Modify Alert");
            dialog.getDialogPane().setContent(root);
            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK); // <-- Добавить кнопки
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL); // <-- Добавить кнопки
            // Добавляем кнопку Test
           ButtonType testButtonType = new ButtonType("Test", ButtonBar.ButtonData.HELP_2);
dialog.getDialogPane().getButtonTypes().add(testButtonType);
// lookupButton returns the node for the Test button type, the only way to hook its click.
Button testButton = (Button) dialog.getDialogPane().lookupButton(testButtonType);
if (testButton != null) {
    // The filter runs before the dialog's own button handler, and consuming the event keeps the
    // dialog open, so Test can be pressed repeatedly; with no sound selected nothing plays but the
    // dialog still stays open.
    testButton.addEventFilter(ActionEvent.ACTION, event -> {
        String soundSource = controller.getSelectedSoundSource();
        if (soundSource != null && !soundSource.isEmpty()) {
            try {
                SoundPlayer.playSound(soundSource);
                System.out.println("🔊 Test sound: " + soundSource);
            } catch (Exception e) {
                // A failing sound is only logged, so the dialog stays usable.
                System.err.println("❌ Sound error: " + e.getMessage());
            }
        }
        event.consume();
    });
}
// --- Получаем текущее окно ---
            javafx.stage.Window currentStage = null;
            if (alertsTable != null && alertsTable.getScene() != null) {
                currentStage = alertsTable.getScene().getWindow();
            }

            if (currentStage != null) {
                // --- Делаем диалог модальным к ТЕКУЩЕМУ окну ---
                dialog.initOwner(currentStage);
                // The owner and application-wide modality are set only when the table has a
                // window; otherwise the dialog opens unowned and non-blocking for other windows.
                dialog.initModality(Modality.APPLICATION_MODAL); // <-- Блокируем все окна приложения
            }
            // Если currentStage null, диалог будет без владельца, но и без ошибки.
            Optional<ButtonType> outcome = dialog.showAndWait(); // <-- Показываем диалог и получаем результат

            // --- Определяем, какая кнопка была нажата ---
            if (outcome.isPresent() && outcome.get() == ButtonType.OK) {
                // --- Получаем данные из полей формы через контроллер ---
                AlertEntry resultAlert = controller.getAlertEntryFromFields();

                // A null result from the form leaves the list untouched for both create and
                // modify.
                if (resultAlert != null) {
                    // --- Если это НОВЫЙ алерт, добавляем в список ---
                    if (alertEntry == null) { // <-- Если alertEntry был null, значит это создание, добавляем
                         // Only the create path adds to the list; the service picks the new entry
                         // up on its next pass.
                         masterAlertsList.add(resultAlert); // <-- resultAlert - это AlertEntry из контроллера
                         System.out.println("✅ Alert created");
                    } else {
                        // --- Если редактируем существующий алерт, просто обновляем таблицу ---
                        alertsTable.refresh();
                        // The modify path does not touch the list; the same entry object stays in
                        // it and the refresh redraws whatever it now holds.
                        System.out.println("✅ Alert updated");
                    }
                }
            }
            
System.out.println("═══════════════════════════════════════════════════════════════");
 } catch (Exception e) { // Общий catch
            // Any failure, including a failed FXML load or a missing controller, ends as an error
            // dialog instead of propagating.
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not open dialog: " + e.getMessage());
        }
    }

  
    /**
     * Получает список доступных символов из MarketWatch через mainBottomTabsController.
     * Используется для передачи списка в AlertEditorDialogController.
     * @return List<String> - список доступных символов, или пустой список в случае ошибки.
     */
    private List<String> getAvailableSymbolsFromMarketWatch() {
        // Starts as an empty list, so with no main controller an empty list is returned.
        List<String> symbols = new ArrayList<>();
        try {
            if (mainBottomTabsController != null) {
                // This replaces the empty list, so when the main controller returns null the
                // method returns null too.
                symbols = mainBottomTabsController.getAvailableSymbolsFromMarketWatch();
                if (symbols != null && !symbols.isEmpty()) {
                    System.out.println("✅ Retrieved " + symbols.size() + " symbols from Market Watch");
                    return symbols;
                }
            }
            System.err.println("⚠️ Could not get symbols from mainBottomTabsController");
        } catch (Exception e) {
            System.err.println("❌ Error getting symbols from Market Watch: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached with an empty list, with the main controller's null or empty result, or with
        // whatever was assigned before an exception.
        return symbols;
    }
    // --- Класс для фоновой проверки сигналов ---
private class AlertCheckingService extends javafx.concurrent.ScheduledService<Void> {
    /**
     * A reference to the live master list, not a copy; copies are made per pass in createTask.
     */
    private final ObservableList<AlertEntry> localAlertsListRef;

    public AlertCheckingService(ObservableList<AlertEntry> alertsListRef) {
        this.localAlertsListRef = alertsListRef;
    }

    @Override
    protected Task<Void> createTask() {
        // Service calls createTask on the FX thread, so the list is copied there and the
        // background loop iterates a stable list while the table and menu change the master one;
        // the entries are the same objects, so their fields are read live.
        final List<AlertEntry> alertsSnapshot = new java.util.ArrayList<>(localAlertsListRef);
        return new Task<>() {
            @Override
            protected Void call() {
                // Проходимся по копии, чтобы избежать ConcurrentModificationException
                for (AlertEntry alert : alertsSnapshot) {
                    // An alert whose expiration is set, not before the 1971 cutoff and already
                    // past is disabled and skipped; with expiration 10:00, a pass at 10:00:03
                    // disables it without testing its condition.
                    if (!alert.isEnabled()) continue;
                    
                    // Проверяем срок действия (Expiration)
                    if (alert.getExpiration() != null && !alert.getExpiration().isBefore(java.time.LocalDate.of(1971, 1, 1).atStartOfDay())
                            && LocalDateTime.now().isAfter(alert.getExpiration())) {
                        // --- Срок действия истёк: Отключаем алерт ---
                        javafx.application.Platform.runLater(() -> {
                             // All writes to an entry are posted to the FX thread, where the table
                             // reads the same objects.
                             System.out.println("Alert for " + alert.getSymbol() + " expired. Disabling.");
                             alert.setEnabled(false); // Отключаем
                        });
                        continue; // Переходим к следующему алерту
                    }
                    
                    // Проверяем счетчик до проверки условия
                    if (alert.getCounter() >= alert.getMaxIterations()) {
                        // Просто отключаем, если превышен лимит
                        javafx.application.Platform.runLater(() -> {
                            // Counter 3 with limit 3 disables the alert before its condition is
                            // tested; the isEnabled check skips the write when the user has
                            // already disabled it.
                            if(alert.isEnabled()) {
                                alert.setEnabled(false);
                            }
                        });
                        continue; // не проверяем условие, если уже превышен
                    }
                    if (checkConditionAgainstMarket(alert)) {
                        // --- Проверка времени между срабатываниями (timeout) ---
                        String alertKey = alert.getSymbol() + "|" + alert.getCondition() + "|" + alert.getValue();
                        // The key looks like "EURUSD|Bid >|1.1", so alerts with the same symbol,
                        // condition and value share one timeout slot.
                        long now = System.currentTimeMillis();
                        Long lastTrig = alertLastTriggered.get(alertKey);
                        long timeoutMs = parseTimeoutMs(alert.getTimeout());
                        
                        // With timeout "30 sec" and passes every five seconds, a trigger at t
                        // suppresses triggers at t+5s through t+25s and allows the next one at
                        // t+30s while the condition still holds.
                        if (lastTrig == null || now - lastTrig >= timeoutMs) {
                            // The time is recorded on the background thread before the action is
                            // posted, so the next pass already sees it even if the FX thread has
                            // not run the action yet.
                            alertLastTriggered.put(alertKey, now);
                            // --- Сработал: Выполняем действие и обновляем счетчик ---
                            javafx.application.Platform.runLater(() -> {
                                triggerAlertAction(alert);
                                // With limit 3 and counter 2, this trigger raises the counter to 3
                                // and disables the alert at once instead of waiting for the next
                                // pass.
                                alert.incrementCounter(); // Увеличиваем счетчик
                                // Проверяем, не достиг ли лимит ПОСЛЕ увеличения
                                if (alert.getCounter() >= alert.getMaxIterations()) {
                                    alert.setEnabled(false);
                                }
                            });
                        }
                    }
                }
                // A pass ends after the last copied entry; the service then schedules the next
                // one.
                return null;
            }
        };
    }

            // --- Проверка условия против рыночных данных ---
            private boolean checkConditionAgainstMarket(AlertEntry alert) {
                String symbol = alert.getSymbol();
                if (symbol == null || symbol.isEmpty()) return false;

                // Пробуем получить цены из нескольких источников
                double[] prices = null;

                // The market watch singleton is asked first; the cache filled by listeners is only
                // a fallback.
                MarketWatchAreaController mwc = MarketWatchAreaController.getInstance();
                if (mwc != null) {
                    prices = mwc.getPricesForSymbol(symbol);
                }

                // An array shorter than two values counts as no price, the same as null.
                if (prices == null || prices.length < 2) {
                    prices = cachedPrices.get(symbol);
                }

                if (prices == null || prices.length < 2) {
                    System.err.println("❌ AlertCheck [" + symbol + "]: no price available (MW=" + mwc + ")");
                    return false;
                }

                double bid = prices[0]; // bid
                double ask = prices[1]; // ask
                
                // Returns false only when both prices are non-positive; with bid 0 and ask 1.2,
                // "Ask >" 1.1 still fires.
                if (bid <= 0 && ask <= 0) return false;

                String condition = alert.getCondition();
                if (condition == null) return false;

                // Парсим targetValue
                double targetValue;
                try {
                    // The value goes through String.valueOf, so it parses whether stored as a
                    // number or as text; "1.25" gives 1.25, while a non-numeric value makes this
                    // alert never fire.
                    targetValue = Double.parseDouble(String.valueOf(alert.getValue()));
                } catch (NumberFormatException e) {
                    return false;
                }

                System.out.println("🔔 AlertCheck [" + symbol + "]: condition='" + condition.trim() + "' bid=" + bid + " target=" + targetValue);
                // Only these four exact strings match after trimming; "bid <" in lower case falls
                // to default. Comparisons are strict, so a bid equal to the target does not fire.
                switch (condition.trim()) {
                    case "Bid <":  return bid  < targetValue;
                    case "Bid >":  return bid  > targetValue;
                    case "Ask <":  return ask  < targetValue;
                    case "Ask >":  return ask  > targetValue;
                    default:       return false;
                }
            }
            private long parseTimeoutMs(String timeout) {
                // Null or empty falls back to 10000 ms, the same as an unparseable value.
                if (timeout == null || timeout.isEmpty()) return 10000;
                try {
                    String t = timeout.trim().toLowerCase();
                    // "5 min" gives 300000, "30sec" 30000, "2 hour" 7200000 and a bare "15" 15000;
                    // "1.5 min" or "2 hours" fail to parse and give 10000.
                    if (t.endsWith("min")) return Long.parseLong(t.replace("min", "").trim()) * 60000;
                    if (t.endsWith("sec")) return Long.parseLong(t.replace("sec", "").trim()) * 1000;
                    if (t.endsWith("hour")) return Long.parseLong(t.replace("hour", "").trim()) * 3600000;
                    return Long.parseLong(t) * 1000;
                } catch (NumberFormatException e) {
                    return 10000;
                }
            }

            // --- Вызов действия, когда сигнал сработал ---
private void triggerAlertAction(AlertEntry alert) {
    // Runs on the FX thread because the task posts it through Platform.runLater.
    System.out.println(">>>> ALERT TRIGGERED: " + alert.getSymbol() + " " + alert.getCondition() + " " + alert.getValue() + " <<<<");

    // --- Воспроизведение звука ---
    if ("Sound".equals(alert.getAction()) && alert.getSoundSource() != null) {
        try {
            // Plays only when the action is exactly "Sound" and a sound source is set; playback
            // errors are logged and do not stop the counter update.
            SoundPlayer.playSound(alert.getSoundSource());
        } catch (Exception e) {
            System.err.println("❌ Error playing alert sound: " + e.getMessage());
        }
    }

    // Обновляем таблицу после срабатывания
    if (alertsTable != null) {
        // Redraws the rows so unbound cells such as the condition text are rebuilt.
        alertsTable.refresh();
    }
}
} // <-- Конец класса AlertCheckingService

    private void showAlert(Alert.AlertType alertType, String title, String content) {
        // Passing no callback makes even a CONFIRMATION dialog a plain blocking message.
        showAlert(alertType, title, content, null);
    }

    private void showAlert(Alert.AlertType alertType, String title, String content, Runnable onConfirm) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        // The owner is set only when the table sits in a window, so the dialog centres over it;
        // otherwise it opens unowned.
        if (alertsTable != null && alertsTable.getScene() != null && alertsTable.getScene().getWindow() != null) {
            alert.initOwner(alertsTable.getScene().getWindow());
        }
        
        if (alertType == Alert.AlertType.CONFIRMATION && onConfirm != null) {
            // Yes and No replace the default buttons; the callback runs only on Yes, and No or
            // closing the dialog does nothing.
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            alert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.YES) {
                    onConfirm.run();
                }
            });
        } else {
            // Blocks until closed; the chosen button is ignored.
            alert.showAndWait();
        }
    }
    // --- КОНЕЦ: Методы для работы с Alerts Table ---

// --- Метод onPriceUpdate для AlertsTabController ---
public void onPriceUpdate(String symbol, double bid, double ask, long timestampMillis) {
    // Ignores empty symbols and any non-positive bid or ask, so the last good quote for the symbol
    // stays cached.
    if (symbol != null && !symbol.isEmpty() && !(bid <= 0) && !(ask <= 0)) {
        cachedPrices.put(symbol, new double[]{bid, ask});
    }
}
// --- КОНЕЦ: Метод onPriceUpdate ---
    /**
     * Метод для явного обновления данных в таблице Alerts.
     */
    public void refreshTable() {
        if (alertsTable != null) {
            alertsTable.refresh(); // Просто обновляем отображение таблицы
        }
        // Logs the master list size, which counts every alert, including any a filter hides from
        // the table.
        System.out.println("DEBUG: AlertsTable explicitly refreshed. Items: " + (masterAlertsList != null ? masterAlertsList.size() : "null master list"));
    }
}
