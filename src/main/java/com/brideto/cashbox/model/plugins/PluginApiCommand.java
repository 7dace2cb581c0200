/*
 * Lets plugin JavaScript react to, run and restyle the app's command buttons, which are looked up
 * by name. onCommandStarted and onCommandFinished record a JavaScript callback name per
 * ActionCommand in two maps and attach one shared listener, which is only detached when the other
 * map no longer holds that command. Executing, enabling, recoloring and relabeling all finish on
 * the main looper by clearing MainActivity's command adapters when that activity is the current
 * context. startup creates the handler; shutdown detaches the listener, marks registered
 * CloseCommands inactive and empties both maps.
 */
package com.brideto.cashbox.model.plugins;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import app.cashbox.dialog.ActionCommand;
import app.cashbox.dialog.CloseCommand;
import app.cashbox.dialog.Command2;
import app.cashbox.dialog.CommandCallback;
import app.helper.DbUtility;
import app.cashbox.ui.PluginCommandCallback;
import app.log.AppLogger;
import app.files2.Utility;

import com.brideto.cashbox.view.main.MainActivity;

import java.util.HashMap;
import java.util.Map;

import plugin.PluginBase;
import plugin.PluginRuntime;

public class PluginApiCommand extends PluginBase {
    /**
     * Created in startup and nulled in shutdown; executeCommand, setCommandColor, setCommandText
     * and enableCommand all post through it and need it non-null.
     */
    private Handler uiThreadHandler = null;
    /**
     * One callback name per command for start events; registering again for the same command
     * replaces the stored name.
     */
    private final Map<ActionCommand, String> commandStartedListenerList = new HashMap<>();
    private final Map<ActionCommand, String> commandFinishedListenerList = new HashMap<>();

    /**
     * A single listener object, built with this instance, is attached to every registered command
     * for both start and finish events.
     */
    private final CommandCallback commandListener = new PluginCommandCallback(1, this);

    // static accessors for the listener maps
    public static Map<ActionCommand, String> getCommandFinishedListenerList(PluginApiCommand pluginApiCommand) {
        // Returns the live map rather than a copy, so changes made by the caller alter the
        // registrations this instance later unregisters in shutdown.
        return pluginApiCommand.commandFinishedListenerList;
    }

    public static Map<ActionCommand, String> getCommandStartedListenerList(PluginApiCommand pluginApiCommand) {
        return pluginApiCommand.commandStartedListenerList;
    }

    /**
     * Returns null for null or all-whitespace names without logging; any other name is passed to
     * Command2.findByName as given, untrimmed, and a failed lookup is logged. For example '  '
     * returns null at once, while ' X' is looked up with its leading space.
     */
    private Command2 getCommandByName(String command) {
        if(command != null) {
            for(int i=0, len=command.length(); i<len; i+=Character.charCount(command.codePointAt(i))) {
                if(!Character.isWhitespace(command.codePointAt(i))) {
                    Command2 commandButton = Command2.findByName(command);
                    if(commandButton == null) {
                        AppLogger.error("PluginApiCommandButtons.getCommandByName: unknown command " + command);
                        return null;
                    }
                    else {
                        return commandButton;
                    }
                }
            }
        }
        return null;
    }

    @JavascriptInterface
    public void onCommandStarted(String command, String callBackName) {
        AppLogger.warn("PluginApiCommand: register '" + callBackName + "' for start command " + command);

        Command2 commandButton = getCommandByName(command);
        if(commandButton != null) {
            // A callback name counts as empty when it is null or has only whitespace code points;
            // an empty name selects the unregister branch.
            boolean callBackNameIsEmpty = true;
            if(callBackName != null) {
                for(int i=0, len=callBackName.length(); i<len; i+=Character.charCount(callBackName.codePointAt(i))) {
                    if(!Character.isWhitespace(callBackName.codePointAt(i))) {
                        callBackNameIsEmpty = false;
                        break;
                    }
                }
            }

            ActionCommand actionCommand = commandButton.command;
            if(!callBackNameIsEmpty) {
                commandStartedListenerList.put(actionCommand, callBackName);
                actionCommand.addListener(commandListener);
            }
            else {
                commandStartedListenerList.remove(actionCommand, callBackName);
                // The shared listener is kept while the finish map still holds this command, so
                // dropping the start callback does not stop finish events.
                if(!commandFinishedListenerList.containsKey(actionCommand)) {
                    actionCommand.removeListener(commandListener);
                }
            }
        }
    }

    @JavascriptInterface
    public void onCommandFinished(String command, String callBackName) {
        AppLogger.warn("PluginApiCommand: register '" + callBackName + "' for finish command " + command);

        Command2 commandButton = getCommandByName(command);
        if(commandButton != null) {
            boolean callBackNameIsEmpty = true;
            if(callBackName != null) {
                for(int i=0, len=callBackName.length(); i<len; i+=Character.charCount(callBackName.codePointAt(i))) {
                    if(!Character.isWhitespace(callBackName.codePointAt(i))) {
                        callBackNameIsEmpty = false;
                        break;
                    }
                }
            }

            ActionCommand actionCommand = commandButton.command;
            if(!callBackNameIsEmpty) {
                commandFinishedListenerList.put(actionCommand, callBackName);
                actionCommand.addListener(commandListener);
            }
            else {
                commandFinishedListenerList.remove(actionCommand, callBackName);
                // Same rule as in onCommandStarted, mirrored: the listener stays while a start
                // callback for this command remains.
                if(!commandStartedListenerList.containsKey(actionCommand)) {
                    actionCommand.removeListener(commandListener);
                }
            }
        }
    }

    @JavascriptInterface
    public boolean executeCommand(String command) {
        // Unlike the registration methods, this looks the name up directly, with no blank-name
        // check.
        Command2 commandButton = Command2.findByName(command);
        if(commandButton!= null) {
            ActionCommand actionCommand = commandButton.command;
            // State 1 marks an inactive command, the value enableCommand(false) sets.
            if(actionCommand.getState() == 1) {
                AppLogger.error("PluginApiCommand.executeCommand: command " + command + " not executable, it's inactive!");
                return false;
            }
            else {
                AppLogger.warn("PluginApiCommand.executeCommand: command " + command + " execute!");
                // Returns true once the run is queued; execute happens later on the main thread,
                // so true does not report the command's own outcome.
                uiThreadHandler.post(() -> refreshAfterExecute(actionCommand));
                return true;
            }
        }
        else {
            AppLogger.error("PluginApiCommand.executeCommand: command " + command + " not found!");
            return false;
        }
    }

    @JavascriptInterface
    public void setCommandColor(String command, String color) {
        AppLogger.warn("PluginApiCommand.setCommandColor: set command "  + command + " to '" + color + "'");
        Command2 commandButton = Command2.findByName(command);
        if(commandButton != null) {
            boolean colorIsEmpty = true;
            int colorValue = 0;
            // Null or blank input, or text whose length after adding '#' is neither 7 nor 9,
            // leaves colorValue at 0, and that 0 is still applied to the button.
            if(color != null) {
                String trimmedColor = color.trim();
                for(int i=0, len=trimmedColor.length(); i<len; i+=Character.charCount(trimmedColor.codePointAt(i))) {
                    if(!Character.isWhitespace(trimmedColor.codePointAt(i))) {
                        colorIsEmpty = false;
                        break;
                    }
                }
                if(!colorIsEmpty) {
                    // Accepts six or eight hex digits with or without '#'. Example: 'ff000080'
                    // becomes '#ff000080' (9 chars) and is reordered to '#80ff0000', moving the
                    // trailing pair to the front.
                    if (!color.startsWith("#")) {
                        color = "#" + color;
                    }
                    if (color.length() == 7) {
                        colorValue = Utility.parseColorOrDefault(0, color);
                    } else if (color.length() == 9) {
                        // convert rgba to argb
                        color = "#" + color.substring(color.length() - 2) + color.substring(1, 7);
                        colorValue = Utility.parseColorOrDefault(0, color);
                    }
                }
            }
            // The color is stored on the calling thread; only the adapter refresh is posted.
            commandButton.setColor(colorValue);
            uiThreadHandler.post(PluginApiCommand::refreshAfterCommandColor);
        }
    }

    @JavascriptInterface
    public void setCommandText(String command, String text) {
        AppLogger.warn("PluginApiCommand.setCommandText: set command "  + command + " to '" + text + "'");
        Command2 commandButton = Command2.findByName(command);
        if(commandButton != null) {
            boolean textIsEmpty = true;
            if(text != null) {
                String trimmedText = text.trim();
                for(int i=0, len=trimmedText.length(); i<len; i+=Character.charCount(trimmedText.codePointAt(i))) {
                    if(!Character.isWhitespace(trimmedText.codePointAt(i))) {
                        textIsEmpty = false;
                        break;
                    }
                }
            }
            // Blank text is stored as null; any other text is stored untrimmed, surrounding spaces
            // included.
            commandButton.text = textIsEmpty ? null : text;
            uiThreadHandler.post(PluginApiCommand::refreshAfterCommandText);
        }
    }

    @JavascriptInterface
    public void enableCommand(String command, boolean enable) {
        Command2 commandButton = Command2.findByName(command);
        if(commandButton!= null) {
            // The button is found now, but the state change and refresh both run later on the main
            // thread.
            uiThreadHandler.post(() -> applyCommandEnabled(commandButton, enable));
        }
    }

    /**
     * These public static entries run the color and text refreshes on the caller's thread, not
     * through the handler; both refreshes perform the same adapter clearing.
     */
    public static void runPending() {
        refreshAfterCommandColor();
    }

    public static void runScheduled() {
        refreshAfterCommandText();
    }

    /**
     * Does nothing when the current context is not a MainActivity.
     */
    private static void refreshAfterCommandColor() {
        if(DbUtility.requireContext() instanceof MainActivity) {
            ((MainActivity)DbUtility.requireContext()).clearCommandAdapters();
        }
    }

    private static void refreshAfterCommandText() {
        if(DbUtility.requireContext() instanceof MainActivity) {
            ((MainActivity)DbUtility.requireContext()).clearCommandAdapters();
        }
    }

    /**
     * Executes the command before clearing the adapters, so the clearing follows any state the
     * command changed.
     */
    public static void refreshAfterExecute(ActionCommand actionCommand) {
        actionCommand.execute();
        if(DbUtility.requireContext() instanceof MainActivity) {
            ((MainActivity)DbUtility.requireContext()).clearCommandAdapters();
        }
    }

    private static void applyCommandEnabled(Command2 commandButton, boolean enable) {
        // 0 = active, 1 = inactive
        commandButton.command.state = enable ? 0 : 1;

        if(DbUtility.requireContext() instanceof MainActivity) {
            ((MainActivity)DbUtility.requireContext()).clearCommandAdapters();
        }
    }

    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiCommand.shutdown");
        super.shutdown();

        // Every command in either map loses the shared listener, and any CloseCommand among them
        // is set to state 1, inactive.
        for(Map.Entry<ActionCommand, String> entry:commandStartedListenerList.entrySet()) {
            ActionCommand actionCommand = entry.getKey();
            String callBackName = entry.getValue();
            AppLogger.warn("PluginApiCommand: unregister '" + callBackName + "' for start command " + actionCommand.getClass());
            actionCommand.removeListener(commandListener);
            if(actionCommand instanceof CloseCommand) {
                ((CloseCommand)actionCommand).state = 1;
            }
        }
        for(Map.Entry<ActionCommand, String> entry:commandFinishedListenerList.entrySet()) {
            ActionCommand actionCommand = entry.getKey();
            String callBackName = entry.getValue();
            AppLogger.warn("PluginApiCommand: unregister '" + callBackName + "' for finish command " + actionCommand.getClass());
            actionCommand.removeListener(commandListener);
            if(actionCommand instanceof CloseCommand) {
                ((CloseCommand)actionCommand).state = 1;
            }
        }
        // Both maps are emptied after the loops, so a later startup begins with no registrations.
        commandStartedListenerList.clear();
        commandFinishedListenerList.clear();

        uiThreadHandler = null;
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiCommand.startup");
        super.startup(pluginRuntime);

        // The handler is bound to the main looper of the context current at startup.
        uiThreadHandler = new Handler(DbUtility.requireContext().getMainLooper());
    }
}
