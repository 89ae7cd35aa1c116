/*
 * Shows the codecs in a RecyclerView, where each row's checkbox switches a codec on or off and its
 * handle starts a drag. The codecs list is the one shared state: the adapter reads it, the drag
 * callback reorders it and the checkbox writes into it. Each of these edits is followed by
 * saveCodecPriorities, which writes the whole list as JSON. The list is loaded from that saved
 * JSON, or else from the service's allowed codecs, and onPause asks the service to apply it.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pjsip.utils.PjSipException;

/**
 * Orders the allowed codecs by dragging and turns each on or off. The list is saved as JSON in
 * CODEC_PRIORITIES after every change; PwService reads it when it applies the priorities.
 */
public class CodecPriorityActivity extends AppCompatActivity {
    private static final String TAG = CodecPriorityActivity.class.getSimpleName();

    /**
     * One codec. A priority of 0 means the codec starts disabled.
     */
    public static class CodecDesc {
        public String name;
        public String codecId;
        public int priority;
        /**
         * Set from priority only in the constructor; after that the checkbox changes it directly.
         * Gson stores and restores this private field along with the others. priority itself is
         * never changed by toggling or dragging.
         */
        private boolean enabled;

        public CodecDesc(String name, String codecId, int priority) {
            this.name = name;
            this.codecId = codecId;
            this.priority = priority;
            this.enabled = priority > 0;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private Gson gson = new Gson();
    /**
     * The list order is the priority order that gets saved, with position 0 first.
     */
    private List<CodecDesc> codecs = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codec_priority);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.codec_priorities);

        // An empty string means nothing has been saved yet.
        String saved = App.app.prefs.getString("CODEC_PRIORITIES", "");
        if (!TextUtils.isEmpty(saved)) {
            codecs.addAll(Arrays.asList(gson.fromJson(saved, CodecDesc[].class)));
        } else if (App.app.pwService != null) {
            // If nothing is saved and the service is not running, the list stays empty. A list
            // loaded from the service is not written to prefs until the first edit.
            codecs.addAll(App.app.pwService.getAllowedCodecs());
        }

        final RecyclerView recyclerView = findViewById(R.id.activity_codec_priority_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only up and down drags are allowed; a swipe direction of 0 turns swiping off, so
        // onSwiped is left empty.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Example: dragging the row at position 2 onto the row at position 1 swaps them,
                // so [A, B, C] becomes [A, C, B], and the list is saved after each such step.
                Collections.swap(codecs, from, to);
                recyclerView.getAdapter().notifyItemMoved(from, to);
                saveCodecPriorities();
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // With long press off, a drag starts only from the handle's touch listener.
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(new CodecsAdapter());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void saveCodecPriorities() {
        // apply writes in the background. The stored value is the whole list in its current order,
        // enabled flags included.
        App.app.prefs.edit().putString("CODEC_PRIORITIES", gson.toJson(codecs)).apply();
    }

    /**
     * The new order reaches the SIP stack when the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (App.app.pwService != null) {
            try {
                // Runs on every pause, not only when leaving through Up. A service failure is only
                // logged.
                App.app.pwService.updateCodecPriorities();
            } catch (PjSipException e) {
                Logger.w(TAG, "updateCodecPriorities failed: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class CodecsAdapter extends RecyclerView.Adapter<CodecsAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            CheckBox enabled;
            View handle;

            ItemViewHolder(View itemView) {
                super(itemView);
                enabled = itemView.findViewById(R.id.list_item_codec_enabled);
                handle = itemView.findViewById(R.id.list_item_codec_handle);
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_codec, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
            final CodecDesc codec = codecs.get(position);
            // The old listener is removed first. Otherwise setChecked on a recycled holder would
            // fire it, write the new state into the previously bound codec and save that change.
            holder.enabled.setOnCheckedChangeListener(null);
            holder.enabled.setText(codec.name);
            holder.enabled.setChecked(codec.isEnabled());
            holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes the shared CodecDesc itself, so the next JSON write carries the new
                    // flag.
                    codec.enabled = isChecked;
                    saveCodecPriorities();
                }
            });
            holder.handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Returning false lets the touch go on to other handlers after the drag
                        // has started.
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return codecs.size();
        }
    }
}
