/*
 * Maps a file to a content URI under the longest configured root that contains it; the provider's
 * own operations do nothing here.
 */
package androidx.core.content;

// Stand-in for androidx.core's FileProvider, which is not served here: only getUriForFile, mapping a file
// through the roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data names.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            ProviderInfo info = context.getPackageManager()
                    .resolveContentProvider(authority, PackageManager.GET_META_DATA);
            XmlResourceParser paths = info.loadXmlMetaData(context.getPackageManager(),
                    "android.support.FILE_PROVIDER_PATHS");
            String bestName = null;
            String bestRoot = null;
            for (int type = paths.next(); type != XmlResourceParser.END_DOCUMENT; type = paths.next()) {
                if (type != XmlResourceParser.START_TAG) continue;
                // Only files-path and external-files-path roots count here; androidx also maps
                // root, cache, external, external-cache and external-media paths.
                File base = switch (paths.getName()) {
                    case "files-path" -> context.getFilesDir();
                    case "external-files-path" -> context.getExternalFilesDir(null);
                    default -> null;
                };
                if (base == null) continue;
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                boolean under = path.equals(root) || path.startsWith(root + File.separator);
                if (under && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestRoot = root;
                    bestName = paths.getAttributeValue(null, "name");
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String rest = path.substring(bestRoot.length()).replaceFirst("^/", "");
            return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(bestName).appendEncodedPath(Uri.encode(rest, "/")).build();
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null here, whereas androidx's FileProvider throws UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
