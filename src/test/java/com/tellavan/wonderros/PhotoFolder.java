/*
 * A JUnit rule that points the static SearchDeviceActivity.photofile_path at a WonderRos folder
 * under a fresh temporary root before each test, and puts the earlier path back afterwards, so
 * that tests can count saved files.
 */
package com.tellavan.wonderros;

import com.tellavan.wonderros.activity.SearchDeviceActivity;

import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * Test helper: points SearchDeviceActivity.photofile_path at an empty folder of the test's own, and puts back the
 * path it found when the test ends.
 */
public class PhotoFolder extends TemporaryFolder {

    private String found;

    @Override
    protected void before() throws Throwable {
        super.before();
        // The current value, null included, is kept so that after can restore it.
        found = SearchDeviceActivity.photofile_path;
        SearchDeviceActivity.photofile_path = new File(getRoot(), "WonderRos").getPath();
    }

    @Override
    protected void after() {
        SearchDeviceActivity.photofile_path = found;
        // The path is restored first, and then super.after deletes the temporary root.
        super.after();
    }

    /** The photos saved so far. */
    public int count() {
        String[] saved = new File(SearchDeviceActivity.photofile_path).list();
        // list gives null while the folder does not exist yet, which means nothing has been saved;
        // that counts as 0.
        return saved == null ? 0 : saved.length;
    }
}
