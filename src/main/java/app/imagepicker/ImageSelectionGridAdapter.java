/*
 * Collects image sources into a sorted list of strings and shows each one as a square thumbnail in
 * a grid. The constructor reads a comma-separated list of prefixes. Asset prefixes become asset
 * URIs, document prefixes become the URIs of a record's documents, and any other prefix is listed
 * as a directory of file paths. getView loads the string at a given position into a recycled or
 * newly inflated ImageView.
 */
package app.imagepicker;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.UIUtility;
import app.log.AppContextHolder;
import app.log.AppLogger;
import text.util.StringUtils;
import app.cashbox.data.Document2;
import app.settings3.EntityType;
import app.db.CommonUtils;
import app.files2.FileHelper;
import app.files2.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public final class ImageSelectionGridAdapter extends BaseAdapter {

  /**
   * Edge length in pixels used both for the row height and for the bitmap size requested in
   * getView.
   */
  public final int thumbnailSize;
  public final boolean centerCrop;
  public final ArrayList<String> items =new ArrayList<>();
  
  
  public ImageSelectionGridAdapter(final String baseFileUriPrefixList, final int thumbnailSize, final boolean centerCrop) {
    super();
    this.thumbnailSize = thumbnailSize;
    this.centerCrop = centerCrop;
    
    // baseFileUriPrefix enthält eine Komma-separierte Liste
    String[] baseFileUriPrefixArray = ((baseFileUriPrefixList != null) ? baseFileUriPrefixList : "").split(",");
    
    // die Elemente jedes einzelnen Eintrags einlesen
    for(String baseFileUriPrefix : baseFileUriPrefixArray) {
      // Empty segments are skipped, so null input, which becomes "" and then [""], adds nothing,
      // and so do doubled commas.
      if(!baseFileUriPrefix.isEmpty()) {
        // Einträge im File-Asset-Format zu einer Liste von Datei-URIs umkonvertieren
        final String ASSET_URI_PREFIX = "file:///android_asset/";
        final String DOCUMENT_URI_PREFIX = "file:///documents/";
        if(baseFileUriPrefix.startsWith(ASSET_URI_PREFIX)) {
          String assetPath = (baseFileUriPrefix.startsWith(ASSET_URI_PREFIX)) ? baseFileUriPrefix.substring(ASSET_URI_PREFIX.length()) : baseFileUriPrefix;
          if(assetPath.startsWith("/")) {
            assetPath = assetPath.substring(1, assetPath.length());
          }
          ArrayList<String> assetFileList = new ArrayList<>();
          try {
            String[] assetNames = AppContextHolder.instance.getContext().getAssets().list(assetPath);
            if(assetNames != null) {
              for(String assetName : assetNames) {
                // nur Einträge mit Dateiendung übernehmen
                if(assetName.indexOf('.') >= 0) {
                  assetFileList.add(ASSET_URI_PREFIX + assetPath + File.separator + assetName);
                }
              }
            }
          }
          catch (Exception e) {
            // A failed listing is only logged, and the constructor goes on with the next prefix.
            AppLogger.errorException("FileAssetHelper.getAssetFileList: failed with ", e);
          }
          items.addAll(assetFileList);
        }

        // Dokumente eines bestimmten Datensatzes als Datei-URI hinzufügen
        else if(baseFileUriPrefix.startsWith(DOCUMENT_URI_PREFIX)) {
          String n = DOCUMENT_URI_PREFIX;
          baseFileUriPrefix = (baseFileUriPrefix.startsWith(n)) ? baseFileUriPrefix.substring(n.length()) : baseFileUriPrefix;
          
          // The first segment selects the EntityType by its key, with NONE if nothing matches, and
          // the optional second segment is converted by CommonUtils.typeFromName.
          String[] pathParts = baseFileUriPrefix.split("/");
          String entityTypeString = pathParts[0];
          EntityType entityType = EntityType.NONE;
          for(EntityType et : EntityType.values()) {
            if(et.key.equals(entityTypeString)) {
              entityType = et;
              break;
            }
          }
          int entityId = CommonUtils.typeFromName((pathParts.length > 1) ? pathParts[1] : null);
          
          ArrayList<Document2> documentList = Document2.listForOwner(entityType, entityId, null);
          ArrayList<String> documentUriList = new ArrayList<>();
          for(Document2 d : documentList) {
            documentUriList.add(d.getUri());
          }
          this.items.addAll(documentUriList);
        }
        
        // Einträge im File-Format zu einer Liste von Dateipfaden (ohne Verzeichnisse) umkonvertieren
        else {
          ArrayList<String> filePathList = new ArrayList<>();
          // Directory entries are dropped, so only plain file paths are added.
          for(File file : (ArrayList<File>) FileHelper.listDirectories(baseFileUriPrefix)) {
            if(!file.isDirectory()) {
              filePathList.add(file.getAbsolutePath());
            }
          }
          this.items.addAll(filePathList);
        }
      }
    }
    items.sort(Comparator.naturalOrder());
  }
  
  
  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(final int index) {
    return items.get(index);
  }

  @Override
  public long getItemId(final int index) {
    return 0;
  }
  
  @Override
  public View getView(final int index, final View viewInstance, final ViewGroup viewGroup) {
    ImageView imageView;
    // A recycled view is reused, and a new one is inflated only when the grid passes none.
    if( viewInstance == null) {
      imageView = (ImageView)StringUtils.inflate(viewGroup, R.layout.fragment_imageselection_griditem, viewGroup, false);
    }
    else {
      imageView = (ImageView)viewInstance;
    }
    // The height is set on every call, so a recycled view also gets the current thumbnailSize.
    imageView.getLayoutParams().height = thumbnailSize;
    
    try {
      final Bitmap bitmap = ImageHelper.loadImage(viewGroup.getContext(), items.get(index), thumbnailSize, thumbnailSize, true);
      imageView.setImageBitmap(bitmap);
      // Black-and-white bitmaps are tinted with the theme's controlTextColor so they follow the
      // current theme.
      if(ImageHelper.isBlackAndWhite(bitmap)) {
        imageView.getDrawable().setTint(UIUtility.getThemeColor(viewGroup.getContext(), R.attr.controlTextColor));
      }
      
      // das Bild soll nur dann auf das Quadrat zugeschnitten werden, wenn die Ursprungsbreite/-höhe mindestens der Vorschaugröße entspricht
      if(centerCrop && bitmap != null && bitmap.getHeight() >= thumbnailSize && bitmap.getWidth() >= thumbnailSize) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      else {
        // This covers centerCrop off, a null bitmap, or a source smaller than thumbnailSize on
        // either side, for example a 150x300 bitmap with a thumbnailSize of 200.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }
    }
    catch (Exception e) {
      // The view is still returned after a failure and keeps whatever bitmap and scale type it had
      // before.
      StringUtils.logException(e, new StringBuilder("AssetImageSelectionGridViewAdapter:"), " ", "Speedy");
    }
    return imageView;
  }

}
