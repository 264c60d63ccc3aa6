/*
 * Profile editing screen: when its view is created it shows the saved avatar file, fills the
 * nickname and bio fields from AppPrefs and attaches watchers that save each edit. A new picture
 * arrives in three steps: a storage permission result with code 11231, a content chooser started
 * with code 424, and onActivityResult. That last step turns the image into a 1000 by 1000 square,
 * writes it as PNG to the avatar file and shows it. Views are fetched through getOrFindView, whose
 * cache lasts only as long as the fragment's view.
 */
package app.channels;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.collections.Intrinsics;
import app.helpers.AppPrefs;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import velmevio.AvatarFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

public final class ProfileEditFragment extends androidx.fragment.app.Fragment {
    /**
     * Maps a boxed view id to the View found for it; only successful lookups are stored, and
     * onDestroyView empties the map.
     */
    public final LinkedHashMap viewCache;

	static { UNSET = 0; }
    public static final int UNSET;

    @Override
    public final void onViewCreated(final View v, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter("view", v);
        ((TextView)getOrFindView(R.id.profile_change_image)).setOnClickListener(new ProfilePictureClickListener(this));
        final androidx.fragment.app.FragmentActivity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        final File file = AvatarFiles.getAvatarFile(activity);
        // Setting a null Uri first makes the ImageView reload the file even when the same Uri is
        // already set; without a saved avatar the layout's own image stays.
        if (file.exists()) {
            ((ImageView)getOrFindView(R.id.profile_picture)).setImageURI((Uri)null);
            ((ImageView)getOrFindView(R.id.profile_picture)).setImageURI(Uri.fromFile(file));
        }
        final TextView nickname = (EditText)getOrFindView(R.id.profile_nickname);
        AppPrefs.INSTANCE.getClass();
        // Each field's text is set before its watcher is attached, so filling the field does not
        // write the value straight back. The bio falls back to a string resource when no
        // description is stored.
        nickname.setText(AppPrefs.getDisplayName());
        ((EditText)getOrFindView(R.id.profile_nickname)).addTextChangedListener(new NicknameWatcher(this));
        ((EditText)getOrFindView(R.id.profile_bio)).setText(AppPrefs.getPrefs(VidemicApplication.instance).getString("videmic_profile_description", VidemicApplication.instance.getString(R.string.videmic_profile_bio_summary)));
        ((EditText)getOrFindView(R.id.profile_bio)).addTextChangedListener(new BioWatcher(this));
    }

    /**
     * Returns the cached view for id, or else searches the current view hierarchy. It returns null
     * when the fragment has no view or the id is absent.
     */
    public final View getOrFindView(final int id) {
        View derived = (View) viewCache.get(id);
        if (derived == null) {
            derived = this.getView();
            if (derived != null) {
                derived = derived.findViewById(id);
                if (derived != null) {
                    viewCache.put(id, derived);
                    return derived;
                }
            }
            derived = null;
        }
        return derived;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Intrinsics.checkNotNullParameter("permissions", permissions);
        // Acts only on the code StoragePermissionListener requests with. An empty grant array, as
        // from a cancelled request, is skipped, and 0 is PackageManager.PERMISSION_GRANTED.
        if (requestCode == 11231 && grantResults.length > 0 && grantResults[0] == 0) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            // The chooser has no title, and its result comes back to onActivityResult under code
            // 424.
            startActivityForResult(Intent.createChooser(intent, (CharSequence)null), 424);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            if (requestCode == 424) {
                // -1 is Activity.RESULT_OK. Any other result, and any null intent, Uri, activity,
                // resolver or stream below, ends the method with nothing changed.
                if (resultCode != -1) {
                    return;
                }
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        final Context context = this.getActivity();
                        if (context != null) {
                            final ContentResolver contentResolver = context.getContentResolver();
                            if (contentResolver != null) {
                                final InputStream openInputStream = contentResolver.openInputStream(uri);
                                if (openInputStream != null) {
                                    final Bitmap image;
                                    try {
                                        image = BitmapFactory.decodeStream(openInputStream);
                                    }
                                    finally {
                                        // The stream is closed even when decoding throws.
                                        openInputStream.close();
                                    }
                                    Intrinsics.checkNotNullExpressionValue("decodeStream(inputStream)", image);
                                    // crop the picture to a centered square
                                    Bitmap centerSquared;
                                    // Landscape and square images keep their full height and are
                                    // centred horizontally: 1200x800 is cropped from x = 600 - 400
                                    // = 200, giving 800x800. Portrait images are cropped
                                    // vertically in the same way.
                                    if (image.getWidth() >= image.getHeight()) {
                                        centerSquared = Bitmap.createBitmap(image, image.getWidth() / 2 - image.getHeight() / 2, 0, image.getHeight(), image.getHeight());
                                        Intrinsics.checkNotNullExpressionValue("{\n            Bitmap.cre\u2026, image.height)\n        }", centerSquared);
                                    }
                                    else {
                                        centerSquared = Bitmap.createBitmap(image, 0, image.getHeight() / 2 - image.getWidth() / 2, image.getWidth(), image.getWidth());
                                        Intrinsics.checkNotNullExpressionValue("{\n            Bitmap.cre\u2026h, image.width)\n        }", centerSquared);
                                    }
                                    // The crop is always scaled to 1000 by 1000 without filtering,
                                    // whatever its size, so smaller pictures are enlarged.
                                    final Bitmap scaledPicture = Bitmap.createScaledBitmap(centerSquared, 1000, 1000, false);
                                    Intrinsics.checkNotNullExpressionValue("createScaledBitmap(cente\u2026FILE_PICTURE_SIZE, false)", scaledPicture);
                                    FileOutputStream outputStream = null;
                                    try {
                                        final androidx.fragment.app.FragmentActivity activity = this.getActivity();
                                        Intrinsics.checkNotNull(activity);
                                        final File avatarFile = AvatarFiles.getAvatarFile(activity);
                                        outputStream = new FileOutputStream(avatarFile);
                                        // Bitmap.compress ignores the quality argument for PNG,
                                        // which is lossless.
                                        scaledPicture.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                                    }
                                    catch (Exception e) {
                                        // a failed save still shows the new picture
                                    }
                                    finally {
                                        // The stream is null when the failure came before the file
                                        // was opened.
                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    }
                                    ((ImageView)this.getOrFindView(R.id.profile_picture)).setImageURI((Uri)null);
                                    ((ImageView)this.getOrFindView(R.id.profile_picture)).setImageBitmap(scaledPicture);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Every Throwable, including an IOException from opening or closing a stream, is
            // rethrown unchanged, because this override cannot declare checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clearing drops the views of the destroyed hierarchy, so a recreated view is searched
        // again instead of being served stale references.
        viewCache.clear();
    }

    public ProfileEditFragment() {
        // Passing the layout id makes the base Fragment inflate this layout as its view.
        super(R.layout.fragment_profile_edit);
        viewCache = new LinkedHashMap();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
