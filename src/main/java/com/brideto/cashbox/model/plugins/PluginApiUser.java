/*
 * Exposes the logged-in user and other users to WebView JavaScript as JSON. It also records the
 * names of script functions to run when a user logs in or off. buildUserJson produces the shared
 * shape: id, number and name, plus a nested userGroup object with id, name and isAdmin.
 * Registering either callback adds this instance's single PluginUserHolder listener to
 * User.pluginListeners. The static getters let code holding an instance read the stored names.
 */
package com.brideto.cashbox.model.plugins;

import app.group.User;
import app.group.UserGroup;
import app.group.UserListener;

import android.webkit.JavascriptInterface;

import app.async.ItemStatus;

import app.log.AppLogger;

import app.ui.helpers.AppUtils;

import org.json.JSONObject;

import plugin.PluginBase;
import plugin.PluginRuntime;
import plugin.PluginUserHolder;

public class PluginApiUser extends PluginBase {
    private String userLoginCallbackFunction = null;
    private String userLogoffCallbackFunction = null;
    /**
     * There is one listener per plugin instance, built around this instance, and both callbacks
     * share it.
     */
    private final UserListener userListener = new PluginUserHolder(this) ;


    @JavascriptInterface
    public String getCurrentUser() {
        AppLogger.warn("PluginApiUserRead.getCurrentUser...");
        User currentUser = User.currentUser();
        return buildUserJson(currentUser);
    }

    @JavascriptInterface
    public String getCurrentUserName() {
        AppLogger.warn("PluginApiUserRead.getCurrentUserName...");
        return User.currentUser().getName();
    }


    @JavascriptInterface
    public String getUser(long userId) {
        AppLogger.warn("PluginApiUserRead.getUser...");
        User user = User.findById(userId);
        // Any status other than ACTIVE yields an empty string rather than JSON, so inactive users
        // are hidden from scripts.
        if(user.status != ItemStatus.ACTIVE) {
            return "";
        }
        return buildUserJson(user);
    }


    @JavascriptInterface
    public void onUserLoggedIn(String jsCallbackFunctionName) {
        boolean isNotBlank = false;
        // The code-point scan treats null, empty or whitespace-only names as blank. A blank name
        // clears the stored callback but leaves the listener in User.pluginListeners.
        if (jsCallbackFunctionName != null) {
            for (int i = 0; i < jsCallbackFunctionName.length(); ) {
                int c = jsCallbackFunctionName.codePointAt(i);
                isNotBlank = !Character.isWhitespace(c);
                if(isNotBlank) break;
                i += Character.charCount(c);
            }
        }
        if(isNotBlank) {
            userLoginCallbackFunction = jsCallbackFunctionName;
            // The contains check keeps the listener from being added twice when a script registers
            // again or registers both callbacks.
            if (!User.pluginListeners.contains(userListener)) {
                User.pluginListeners.add(userListener);
            }
        } else {
            userLoginCallbackFunction = null;
        }
    }

    @JavascriptInterface
    public void onUserLoggedOff(String jsCallbackFunctionName) {
        boolean isNotBlank = false;
        if (jsCallbackFunctionName != null) {
            for (int i = 0; i < jsCallbackFunctionName.length(); ) {
                int c = jsCallbackFunctionName.codePointAt(i);
                isNotBlank = !Character.isWhitespace(c);
                if(isNotBlank) break;
                i += Character.charCount(c);
            }
        }
        if(isNotBlank) {
            userLogoffCallbackFunction = jsCallbackFunctionName;
            // This uses the same single-listener rule as the login callback, so registering both
            // callbacks still leaves one listener entry.
            if (!User.pluginListeners.contains(userListener)) {
                User.pluginListeners.add(userListener);
            }
        } else {
            userLogoffCallbackFunction = null;
        }
    }







    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiUserRead.shutdown");
        super.shutdown();
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiUserRead.startup");
        super.startup(pluginRuntime);
    }


    /**
     * These static getters read the private callback names. Each returns null when no callback was
     * set or after a blank name cleared it.
     */
    public static String getUserLoginCallbackFunction(PluginApiUser instance) {
        return instance.userLoginCallbackFunction;
    }
    public static String getUserLogoffCallbackFunction(PluginApiUser instance) {
        return instance.userLogoffCallbackFunction;
    }




    private String buildUserJson(User user) {
        JSONObject currentUserJSON = new JSONObject();
        JSONObject currentUserGroupJSON = new JSONObject();
        AppUtils.putLong(currentUserJSON, "id", user.userId );
        AppUtils.putString(currentUserJSON,"number", user.getUserNumber());
        AppUtils.putString(currentUserJSON,"name", user.getName());

        AppUtils.putLong(currentUserGroupJSON, "id", user.userGroupId );
        // The user group is looked up twice, once for each field, and both lookups use the same
        // userGroupId.
        AppUtils.putString(currentUserGroupJSON,"name", UserGroup.getById(user.userGroupId).text );
        AppUtils.putBoolean(currentUserGroupJSON,"isAdmin", UserGroup.getById(user.userGroupId).isAdmin );
        AppUtils.putJsonObject(currentUserJSON,"userGroup", currentUserGroupJSON );

        return currentUserJSON.toString();
    }


}
