package app.settings3;

/**
 * Something to do when it is triggered, such as a listener that SettingKey runs when a setting
 * changes.
 */
public interface Action {

    void perform();
}
