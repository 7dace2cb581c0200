/*
 * Lets plugin JavaScript read product data by ID: a JSON description of one product, its image as
 * a string, and the IDs of all products in a group. Any lookup that yields an object with id -1 is
 * treated as not found and answered with an empty string.
 */
package com.brideto.cashbox.model.plugins;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import app.ui.helpers.AppUtils;
import app.log.AppContextHolder;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductGroup;
import app.files2.ImageHelper;
import app.files2.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import plugin.PluginBase;
import plugin.PluginRuntime;

public class PluginApiProduct extends PluginBase {

    @JavascriptInterface
    public String get(long productId) {
        AppLogger.warn("PluginApiProduct.get");
        Product p = Product.getById(productId);
        // The not-found check relies on getById returning an object with id -1 rather than null.
        if(p.id == -1) {
            AppLogger.warn("PluginApiProduct.get: invalid productID " + productId);
            return "";
        }
        JSONObject productObject = new JSONObject();
        AppUtils.putLong(productObject, "id", p.id);
        AppUtils.putString(productObject, "number", p.getNumber());
        AppUtils.putString(productObject, "textShort", p.textShort);
        AppUtils.putString(productObject, "textLong", p.textLong);
        // hasImage is true for any path with a non-whitespace code point, including paths starting
        // with '#', which getImage answers with an empty string.
        boolean emptyImage = true;
        for (int i = 0, len = p.imagePath.length(); i < len; i += Character.charCount(p.imagePath.codePointAt(i))) {
            if (!Character.isWhitespace(p.imagePath.codePointAt(i))) {
                emptyImage = false;
                break;
            }
        }
        AppUtils.putBoolean(productObject, "hasImage", !emptyImage);
        // Price from getPrice(0, 1.0, false), rounded to 6 decimal places.
        AppUtils.putObject(productObject, "salesPrice", Utility.roundTo(p.getPrice(0, 1.0, false), 6));
        return productObject.toString();
    }

    @JavascriptInterface
    public String getImage(long productId) {
        AppLogger.warn("PluginApiProduct.getImage");
        Product p = Product.getById(productId);
        if(p.id == -1) {
            AppLogger.warn("PluginApiProduct.getImage: invalid productID " + productId);
            return "";
        }
        boolean emptyImage = true;
        for (int i = 0, len = p.imagePath.length(); i < len; i += Character.charCount(p.imagePath.codePointAt(i))) {
            if (!Character.isWhitespace(p.imagePath.codePointAt(i))) {
                emptyImage = false;
                break;
            }
        }
        if(emptyImage) {
            return "";
        }
        else {
            if (p.imagePath.startsWith("#")) {
                // values starting with '#' are not image paths
                return "";
            } else {
                // load the bytes of the image
                Bitmap img = ImageHelper.loadImage(AppContextHolder.INSTANCE.getContext(), p.imagePath, -1, -1, true);
                // The bitmap is encoded to bytes, and Utility.decompressString turns those bytes
                // into the returned string.
                byte[] imgData = ImageHelper.encodeBitmap(img);
                String base64 = Utility.decompressString(imgData, false);
                return base64;
            }
        }
    }

    @JavascriptInterface
    public String getListByProductGroup(long productGroupId) {
        AppLogger.warn("PluginApiProduct.getListByProductGroup");
        ProductGroup g = ProductGroup.getById(productGroupId);
        if(g.id == -1) {
            AppLogger.warn("PluginApiProduct.getListByProductGroup: invalid productGroupID " + g);
            return "";
        }
        // The array holds IDs in the order getAllByGroup returns the products; an empty group
        // gives '[]'.
        List<Product> products = Product.getAllByGroup(g);
        JSONArray productId = new JSONArray();
        for(Product p : products) {
            productId.put(p.id);
        }
        return productId.toString();
    }

    @Override
    public void shutdown() {
        AppLogger.warn("PluginApiProduct.shutdown");
        super.shutdown();
    }

    @Override
    public void startup(PluginRuntime pluginRuntime) {
        AppLogger.warn("PluginApiProduct.startup");
        super.startup(pluginRuntime);
    }
}
