/*
 * Checks that Glide finds exactly one GlideModule declared in the manifest, that it is
 * GlideConfiguration, and that building Glide applies it, which shows as the ARGB_8888 decode
 * format.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
  @Test
  public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<GlideModule> modules = new ManifestParser(app).parse();
    assertEquals(1, modules.size());
    assertTrue(modules.get(0) instanceof GlideConfiguration);

    Glide glide = Glide.get(app);
    // getDecodeFormat is reached by reflection and made accessible so the test can read the format
    // the built Glide instance holds.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
