// Stand-in for the Aviary photo editor's FeatherActivity: edits nothing; as the editor does, it saves
// the picture it was given (a content: or file: Uri, or a bare file path, read through the
// ContentResolver) to a new file and hands back (RESULT_OK) that file's Uri, then finishes.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FeatherActivity extends Activity {
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		Uri vPicture = getIntent().getData();
		if (vPicture.getScheme() == null)
			vPicture = Uri.fromFile(new File(vPicture.getPath()));
		try (InputStream vIn = getContentResolver().openInputStream(vPicture)) {
			File vOut = File.createTempFile("edited", ".jpg", getCacheDir());
			Files.copy(vIn, vOut.toPath(), StandardCopyOption.REPLACE_EXISTING);
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(vOut)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
