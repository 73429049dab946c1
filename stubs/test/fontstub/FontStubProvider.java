package fontstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a phone's font provider app (another app, such as the one behind downloadable
 * fonts): a ContentProvider answering FontsContractCompat's query with one row per entry of
 * {@link #codes} (file id, ttc index, variation settings, weight, italic, result code) and serving
 * the font file FONT (DejaVuSans.ttf of the Debian package fonts-dejavu-core) read at run time.
 * {@link #install} registers it with Robolectric's PackageManager as an installed package PACKAGE
 * holding a provider for AUTHORITY, signed with a given certificate, and with the ContentResolver.
 */
public final class FontStubProvider extends ContentProvider {
    public static final String AUTHORITY = "fontstub.fonts";
    public static final String PACKAGE = "fontstub";
    public static final byte[] CERT = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48};
    public static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    /** One font row per code, answered as its result_code; empty answers no fonts. */
    public static int[] codes = {0};
    /** How many queries the provider answered since {@link #install}. */
    public static int queries;

    /** A request for {@code query} to this provider, trusting CERT. */
    public static FontRequest request(String query) {
        return new FontRequest(AUTHORITY, PACKAGE, query,
                Collections.singletonList(Collections.singletonList(CERT)));
    }

    /** Installs the provider app signed with CERT (a request then gets status 0). */
    public static FontStubProvider install() {
        return install(CERT);
    }

    /**
     * Installs the provider app signed with {@code certificate}; one other than CERT makes
     * FontsContractCompat answer status 1 (wrong certificates). Resets codes and queries.
     */
    public static FontStubProvider install(byte[] certificate) {
        codes = new int[] {0};
        queries = 0;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = PACKAGE;
        info.name = FontStubProvider.class.getName();
        info.exported = true;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        info.applicationInfo = pkg.applicationInfo;
        pkg.providers = new ProviderInfo[] {info};
        pkg.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        return Robolectric.buildContentProvider(FontStubProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        queries++;
        MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID,
                Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC,
                Columns.RESULT_CODE});
        for (int i = 0; i < codes.length; i++) {
            cursor.addRow(new Object[] {i + 1, i + 1, 0, null, 400, 0, codes[i]});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(FONT, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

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
