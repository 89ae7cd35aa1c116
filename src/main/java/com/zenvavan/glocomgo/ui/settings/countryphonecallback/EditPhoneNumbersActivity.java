/*
 * Lets the user reorder and edit a list of callback phone numbers, then hands the edited list back
 * to the caller. A caller builds the launch intent with getLaunchIntent, and the list arrives as a
 * parcelable extra. That same list object is shared with EditPhoneNumbersAdapter, so drags, dialog
 * edits and confirmed deletions all change it in place. The result stays cancelled unless the Done
 * button is pressed, which returns RESULT_OK with the list under the same extra key. Leaving
 * through Up or Back gives the caller no list.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class EditPhoneNumbersActivity extends AppCompatActivity implements View.OnClickListener, EditPhoneNumbersAdapter.ItemClickListener {
    /**
     * One key serves three uses: the launch intent extra, the saved instance state entry and the
     * result intent extra.
     */
    public static final String EXTRA_PHONE_NUMBERS = "EXTRA_PHONE_NUMBERS";
    public static final String TAG = EditPhoneNumbersActivity.class.getSimpleName();
    private ArrayList<CallbackPhoneNumber> phoneNumbers;
    private RecyclerView recyclerView;
    private EditPhoneNumbersAdapter phoneNumbersAdapter;

    /**
     * The list is stored as a parcelable extra, so CallbackPhoneNumber must be Parcelable.
     */
    public static Intent getLaunchIntent(Context context, ArrayList<CallbackPhoneNumber> phoneNumbers) {
        Intent intent = new Intent(context, EditPhoneNumbersActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PHONE_NUMBERS, phoneNumbers);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is given this same list object, so row moves, deletions and dialog edits all
        // change it in place. A recreated screen takes the edited list it saved.
        phoneNumbers = savedInstanceState != null ? savedInstanceState.<CallbackPhoneNumber>getParcelableArrayList(EXTRA_PHONE_NUMBERS)
                : getIntent().<CallbackPhoneNumber>getParcelableArrayListExtra(EXTRA_PHONE_NUMBERS);

        setContentView(R.layout.activity_edit_phone_numbers);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        recyclerView = findViewById(R.id.activity_edit_phone_numbers_recycler);
        setupAdapter();

        findViewById(R.id.activity_edit_phone_numbers_done).setOnClickListener(this);

        // Sets the default result before any interaction, so every exit except the Done button
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list as it stands after any reorders and edits. onCreate prefers this bundle
        // over the intent extra, so the changes survive recreation.
        outState.putParcelableArrayList(EXTRA_PHONE_NUMBERS, phoneNumbers);
    }

    private void setupAdapter() {
        // Allows vertical drags only. The swipe flags are 0, so no swipe direction is enabled.
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

                    // Turning off long-press dragging means a drag starts only when the adapter
                    // reports a touch on a row's handle, which calls startDrag below.
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        Logger.d(TAG, "onMove");
                        // The helper calls this once for each step a row passes, not only on drop.
                        // The adapter swaps the data and notifies. Returning true tells the helper
                        // the move was applied, so it keeps tracking the dragged row.
                        phoneNumbersAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        int position = viewHolder.getAdapterPosition();
                        Logger.d(TAG, "onSwiped position: " + position);
                        phoneNumbersAdapter.onItemDismiss(position);
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        // We only want the active item to change
                        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                            // Only holders that implement ItemTouchHelperViewHolder get the
                            // highlight. The adapter's ItemViewHolder does.
                            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                                ItemTouchHelperViewHolder itemViewHolder =
                                        (ItemTouchHelperViewHolder) viewHolder;
                                itemViewHolder.onItemSelected();
                            }
                        }

                        super.onSelectedChanged(viewHolder, actionState);
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // The helper calls clearView when the drag ends, so this is where the
                        // highlight from onItemSelected is removed.
                        super.clearView(recyclerView, viewHolder);

                        if (viewHolder instanceof ItemTouchHelperViewHolder) {
                            ItemTouchHelperViewHolder itemViewHolder =
                                    (ItemTouchHelperViewHolder) viewHolder;
                            itemViewHolder.onItemClear();
                        }
                    }
                };

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // Passing this activity as the click listener routes each row's edit and delete taps to
        // the dialogs below.
        phoneNumbersAdapter = new EditPhoneNumbersAdapter(this, phoneNumbers, this);
        // The adapter calls this listener on every ACTION_DOWN on a drag handle, so it must be set
        // before any row can be touched.
        phoneNumbersAdapter.setOnStartDragListener(new EditPhoneNumbersAdapter.OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        recyclerView.setAdapter(phoneNumbersAdapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes layout inflation in this activity go through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes without changing the result, so the RESULT_CANCELED set in onCreate
                // still applies.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_edit_phone_numbers_done:
                Intent result = new Intent();
                // The list carries every in-place change, in the order the rows were dragged into.
                result.putParcelableArrayListExtra(EXTRA_PHONE_NUMBERS, phoneNumbers);
                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }

    @Override
    public void onEditClicked(CallbackPhoneNumber number) {
        showEditNumberDialog(number);
    }

    @Override
    public void onDeleteClicked(CallbackPhoneNumber number) {
        showDeleteConfirmationDialog(number);
    }

    private void showDeleteConfirmationDialog(final CallbackPhoneNumber number) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.really_delete_number)
                .setMessage(R.string.really_delete_number_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // List.remove(Object) removes the first element equal to number, so it
                        // depends on CallbackPhoneNumber's equals. The row index is not known
                        // here, which is why the whole list is refreshed.
                        phoneNumbers.remove(number);
                        phoneNumbersAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showEditNumberDialog(final CallbackPhoneNumber phoneNumber) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edit_number, null);
        // The dialog is created without builder buttons. The layout's own OK and Cancel buttons
        // decide when it closes, so failed validation can keep it open.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .create();

        final EditText labelEditText = layout.findViewById(R.id.dialog_edit_number_label);
        final EditText numberEditText = layout.findViewById(R.id.dialog_edit_number_number);

        // Prefills both fields with the current values, so an untouched field keeps its value on
        // OK.
        labelEditText.setText(phoneNumber.getLabel());
        numberEditText.setText(phoneNumber.getPhoneNumber());

        layout.findViewById(R.id.dialog_edit_number_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = labelEditText.getText().toString();
                String number = numberEditText.getText().toString();

                // Both fields are required and share one error message. For example, label "Home"
                // with an empty number sets an error on the number field, keeps the dialog open
                // and leaves the object unchanged.
                if (label.isEmpty()) {
                    labelEditText.setError(getString(R.string.label_field_neccessary));
                    return;
                }

                if (number.isEmpty()) {
                    numberEditText.setError(getString(R.string.label_field_neccessary));
                    return;
                }

                // Changes the object that is already in the shared list, so no list entry has to
                // be replaced.
                phoneNumber.setLabel(label);
                phoneNumber.setPhoneNumber(number);

                alertDialog.dismiss();
                phoneNumbersAdapter.notifyDataSetChanged();
            }
        });

        layout.findViewById(R.id.dialog_edit_number_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // The custom layout must be set before show for the dialog to display it.
        alertDialog.setView(layout);
        alertDialog.show();

        Utils.showKeyboard(this, numberEditText);
    }
}
