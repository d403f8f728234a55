package com.brirato.animalfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void startsOnHomeWithTheAppsApplication() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertTrue(home.getApplication() instanceof AnimalFacesApp);
        ImageView background = (ImageView) home.findViewById(R.id.home_imageviewbg);
        assertTrue(background.getDrawable() != null);
        assertEquals("Camera", ((android.widget.Button) home.findViewById(R.id.home_button_camera)).getText().toString());
    }
}
