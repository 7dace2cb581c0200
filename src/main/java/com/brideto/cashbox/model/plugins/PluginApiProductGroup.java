/*
 * Exposes product group data to JavaScript running in an Android WebView, as JSON text or plain
 * strings. Every lookup goes through ProductGroup.getById, and a groupId of -1 on the result marks
 * an unknown id, which yields an empty string instead of JSON. getList supplies the ids that get
 * and getImage take. get lists child ids, so a caller can walk the group tree one level at a time.
 */
package com.brideto.cashbox.model.plugins;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import app.log.AppContextHolder;
import app.log.AppLogger;

import app.files2.ImageHelper;
import app.files2.Utility;

import app.product.ProductGroup;

import app.ui.helpers.AppUtils;

import plugin.PluginBase;
import plugin.PluginRuntime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginApiProductGroup extends PluginBase {

    @JavascriptInterface
    public String get(long productGroupID) {
        AppLogger.warn("PluginApiProductGroup.get");
        ProductGroup productGroup = ProductGroup.getById(productGroupID);
        // The script gets an empty string for an unknown id, not null or a JSON error, so callers
        // must test for it before parsing.
        if(productGroup.groupId == -1) {
            AppLogger.warn("PluginApiProductGroup.get: invalid productGroupID " + productGroupID);
            return "";
        }

        JSONObject productGroupJSON = new JSONObject();
        AppUtils.putLong(productGroupJSON, "id", productGroup.groupId);
        AppUtils.putString(productGroupJSON, "text", productGroup.getText());
        // This is always false here, because getImage returns the same icon for every group.
        AppUtils.putBoolean(productGroupJSON, "hasImage", false);
        List<ProductGroup> childProductGroups = productGroup.getChildGroups();
        // For a leaf group the childIDs key is left out entirely rather than sent as an empty
        // array. For example, a group with children 7 and 9 gives "childIDs":[7,9].
        if (!childProductGroups.isEmpty()) {
            JSONArray childProductGroupIDs = new JSONArray();
            for (ProductGroup childProductGroup : childProductGroups) {
                childProductGroupIDs.put(childProductGroup.groupId);
            }
            AppUtils.putObject(productGroupJSON, "childIDs", childProductGroupIDs);
        }
        return productGroupJSON.toString();
    }


    @JavascriptInterface
    public String getImage(long productGroupID) {
        AppLogger.warn("PluginApiProduct.getImage");
        ProductGroup productGroup = ProductGroup.getById(productGroupID);
        // The same -1 check as in get applies here, so an unknown id returns an empty string
        // before any image work starts.
        if(productGroup.groupId == -1) {
            AppLogger.warn("PluginApiProductGroup.getImage: invalid productGroupID " + productGroupID);
            return "";
        }

        // a fixed placeholder icon is returned for every product group
        Bitmap bmp = ImageHelper.loadImage(AppContextHolder.instance.getContext(), "file:///android_asset/icons/add.png", -1, -1, true);
        final byte[] bmpData = ImageHelper.encodeBitmap(bmp);
        String base64Image = Utility.decompressString( bmpData, false );
        return base64Image;
    }



    @JavascriptInterface
    public String getList() {
        AppLogger.warn("PluginApiProductGroup.getList");
        List<ProductGroup> productGroupList = ProductGroup.getAll();
        JSONArray productGroupListJSON = new JSONArray();
        for (ProductGroup productGroup : productGroupList) {
            // Only ids are sent, and a script fetches the details of each one with get.
            productGroupListJSON.put(productGroup.groupId);
        }
        return productGroupListJSON.toString();
    }



    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiProductGroup.shutdown");
        super.shutdown();
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiProductGroup.startup");
        super.startup(pluginRuntime);
    }



}
