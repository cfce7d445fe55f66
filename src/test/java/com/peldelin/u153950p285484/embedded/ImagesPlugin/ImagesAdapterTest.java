/*
 * Checks that a failure in ImagesAdapter.getView is written to errors.log through ErrorLogger
 * before it reaches the caller.
 */
package com.peldelin.u153950p285484.embedded.ImagesPlugin;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesAdapterTest {

    @Test
    public void anErrorInGetViewIsRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImagesAdapter adapter = new ImagesAdapter(context, new ArrayList<ImageItem>());

        // The list is empty and the convertView is a TextView. The test expects a RuntimeException
        // here, with a ClassCastException recorded.
        assertThrows(RuntimeException.class, () -> adapter.getView(0, new TextView(context), null));

        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "errors.log").toPath()));
        assertTrue(log, log.contains("ImagesAdapter.getView() java.lang.ClassCastException"));
        // The logged line is expected to carry the app package as well as the message.
        assertTrue(log, log.contains("com.peldelin.u153950p285484"));
    }
}
