/*
 * Picks one image file from shared storage and returns it to the caller. onCreate scans DCIM and
 * then Pictures, going through every subfolder, and fills images. It shows the file names in that
 * same order, which follows listFiles within each folder. The scan runs on the main thread before
 * the list appears.
 */
package com.mirivex.groupchat.ui.activities.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo library: the pictures in its DCIM and Pictures folders (and their folders),
 * by name. A tap chooses one: RESULT_OK with "images" (its file path) and "images_path" (its URI).
 */
public class MultipleImagePickerActivity extends BaseFrameActivity {

    /**
     * Only find adds to this list, so its indexes match the rows of names.
     */
    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Photos");
        ListView listView = new ListView(this);
        setContentPane(listView);
        find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        List<String> names = new ArrayList<>();
        for (File image : images)
            names.add(image.getName());
        if (names.isEmpty())
            names.add("No photos on this device.");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The placeholder row at position 0, shown when there are no images, returns nothing.
            if (position >= images.size())
                return;
            File image = images.get(position);
            setResult(RESULT_OK, new Intent().putExtra("images", image.getAbsolutePath())
                    .putExtra("images_path", Uri.fromFile(image).toString()));
            finish();
        });
    }

    private void find(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or cannot be read, and that folder is
        // skipped.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                find(file);
            else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)"))
                images.add(file);
        }
    }
}
