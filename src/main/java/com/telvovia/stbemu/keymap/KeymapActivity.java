/*
 * Lists remote-control keys in a RecyclerView and reloads that list whenever the activity resumes
 * or the "show deleted" switch changes. reloadKeys reads every remote control from the datasource
 * and runs one key query per control. The query variant depends on the switch state. It then
 * flattens the results into KeyItems, replaces the adapter's items under a lock and refreshes the
 * adapter.
 */
package com.telvovia.stbemu.keymap;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.BaseActivity;
import unnamed.BindingUtil;
import unnamed.Injector;
import unnamed.KeyAdapter;
import unnamed.KeyItem;
import unnamed.KeyQuery;
import unnamed.KeymapBinding;
import unnamed.QueryRunner;
import unnamed.RemoteControl;
import unnamed.RemoteControlDatasource;
import unnamed.RemoteControlKey;
import unnamed.ViewClickListener;

/**
 * The activity to manipulate remote control buttons
 */
public final class KeymapActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS = 0;

    public RemoteControlDatasource remoteControlDatasource;

    /**
     * The recycler view adapter to display a list of the buttons
     */
    public KeyAdapter keyAdapter;

    /**
     * An activity binding
     */
    public KeymapBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate and before the adapter is built, so
        // remoteControlDatasource is already set when KeyAdapter receives it.
        Injector.inject(this);
        super.onCreate(savedInstanceState);

        binding = (KeymapBinding) BindingUtil.setContentView(this, stbemu.iptvamerica.com.R.layout.activity_keymap);

        setTitle(stbemu.iptvamerica.com.R.string.keymap_activity_title);

        binding.keyList.setLayoutManager(new LinearLayoutManager(1));

        keyAdapter = new KeyAdapter(remoteControlDatasource);

        binding.keyList.setAdapter(keyAdapter);
        // Every toggle rebuilds the whole list from the database with the new switch state.
        binding.showDeletedSwitch.setOnCheckedChangeListener((view, isChecked) -> reloadKeys(isChecked));

        binding.actionButton.setOnClickListener(new ViewClickListener(this, 4));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloading here with the switch's current state lets changes made while the activity was
        // hidden appear on return.
        reloadKeys(binding.showDeletedSwitch.isChecked());
    }

    public final void reloadKeys(boolean showDeletedKeys) {
        KeyAdapter adapter = this.keyAdapter;
        Iterable controls = adapter.datasource.getRemoteControls();
        // The adapter's items are cleared and refilled while holding that list's lock, so code
        // that also locks it never sees a half-built list.
        synchronized (adapter.items) {
            adapter.items.clear();
            ArrayList items = adapter.items;
            // One key list is collected per remote control. Its initial capacity comes from the
            // controls' size, or 10.
            ArrayList keyLists = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(controls, 10));
            Iterator iterator = controls.iterator();
            while (iterator.hasNext()) {
                RemoteControl control = (RemoteControl) iterator.next();
                List keys;
                // The switch state selects which key query is run for each remote control
                if (showDeletedKeys) {
                    keys = (List) QueryRunner.execute(adapter.datasource.dao.database, true, false, new KeyQuery(control.id, 8));
                } else {
                    keys = (List) QueryRunner.execute(adapter.datasource.dao.database, true, false, new KeyQuery(control.id, 9));
                }
                keyLists.add(keys);
            }
            // The per-control lists are concatenated in control order. For example, two controls
            // with 3 and 0 keys give 3 keys in total.
            ArrayList allKeys = new ArrayList<>();
            int size = keyLists.size();
            for (int i = 0; i < size; i++) {
                CollectionsKt.addAll(allKeys, (Iterable) keyLists.get(i));
            }
            ArrayList keyItems = new ArrayList<>();
            int keyCount = allKeys.size();
            for (int i = 0; i < keyCount; i++) {
                // A key whose toItem result is null is dropped rather than added as an empty row.
                KeyItem item = KeyAdapter.toItem((RemoteControlKey) allKeys.get(i));
                if (item != null) {
                    keyItems.add(item);
                }
            }
            items.addAll(keyItems);
        }
        // The refresh runs after the lock is released and after the items have been fully
        // replaced.
        adapter.refresh();
    }
}
