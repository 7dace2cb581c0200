/*
 * Holds a bitmap for Simple XML binding, with the optional BitmapHash attribute and the element's
 * text content. The two-argument constructor fills both, and the no-argument constructor lets the
 * deserializer create an empty instance.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class BitmapData {

    @Attribute(name = "BitmapHash", required = false)
    private String bitmapHash;

    @Text(required = false)
    private String bitmapData;

    public BitmapData(String bitmapHash, String bitmapData){
        this.bitmapHash = bitmapHash;
this.bitmapData = bitmapData;
}

    public String bitmapData() {
        return bitmapData;
    }

    public String bitmapHash() {
        return bitmapHash;
    }

    public BitmapData() {
    }



}
