/*
 * Lets the user reorder, edit and delete the images chosen for a GIF before they are sent on to
 * GifEditorActivity. The selection arrives as a serialized list of ImageSelectionModel under
 * "SelectImageList", and that single list is also the adapter's data. A long press starts a drag
 * that reorders the list through ItemTouchHelper and onViewMoved. The delete dialog removes
 * entries, and edits replace a path through the EditImageReplace callback. Save passes the
 * arranged list on under "ArrangedImageList" when it holds at least two images.
 */
package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valrario.tools.R;
import com.valrario.tools.draghelper.SwipeAndDragHelper;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("SetTextI18n")
public class ImageArrangeActivity extends AppCompatActivity implements View.OnClickListener, EditImageActivity.EditImageReplace {
    private Activity activity;
    ImageArrangeAdapter imageArrangeAdapter;
    private ArrayList<ImageSelectionModel> selectedImages;
    private String TAG = "ImageArrangeActivity ";
    private TextView tv_selectTotalImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange_images);
        activity = this;

        AdManager.bannerAds(findViewById(R.id.layout_bannerAds));

        // The launching intent must carry extras holding an ArrayList of ImageSelectionModel under
        // "SelectImageList"; without extras, getExtras returns null and onCreate throws.
        selectedImages = (ArrayList<ImageSelectionModel>) getIntent().getExtras().getSerializable("SelectImageList");
        ImageView iv_backpress = findViewById(R.id.iv_backpress);
        iv_backpress.setOnClickListener(this);
        tv_selectTotalImage = findViewById(R.id.tv_selectTotalImage);
        // The counter shows how many images remain, and each delete updates it.
        tv_selectTotalImage.setText("" + selectedImages.size());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        imageArrangeAdapter = new ImageArrangeAdapter();

        // The helper is built on the adapter, which implements its ActionCompletionContract.
        // setTouchHelper has to run before any row is long-pressed, because the long-press
        // listener calls startDrag on that field.
        SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(imageArrangeAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        imageArrangeAdapter.setTouchHelper(touchHelper);
        recyclerView.setAdapter(imageArrangeAdapter);
        touchHelper.attachToRecyclerView(recyclerView);

        ImageView iv_arrange = findViewById(R.id.btSave);
        iv_arrange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_backpress:
                finish();
                break;
            case R.id.btSave:
                // Two or more images go on to GifEditorActivity, and fewer give the error toast.
                // Both branches finish this screen, so going back from the editor does not return
                // here.
                if (selectedImages.size() > 1) {
                    Bundle b = new Bundle();
                    b.putSerializable("ArrangedImageList", selectedImages);
                    Intent intent = new Intent(ImageArrangeActivity.this, GifEditorActivity.class).putExtras(b);
                    startActivity(intent);
                    finish();
                } else {
                    Utility.ToastMassage(getResources().getString(R.string.min_images_error));
                    finish();
                }
                break;

        }
    }

    @Override
    public void editImageReplaceInList(int position, File filePath) {
        selectedImages.get(position).setImagePath(filePath);
        imageArrangeAdapter.notifyDataSetChanged();
    }


    /**
     * Adapter over the selectedImages list it shares with the activity. Each listener keeps the
     * position from bind time.
     */
    public class ImageArrangeAdapter extends RecyclerView.Adapter<ImageArrangeAdapter.PagesViewHolder> implements SwipeAndDragHelper.ActionCompletionContract {

        private ItemTouchHelper touchHelper;

        PagesViewHolder myViewHolder;

        @NonNull
        @Override
        public PagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_arrange_item, parent, false);
            return new PagesViewHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull final PagesViewHolder holder, final int position) {

            myViewHolder = holder;

            // Disk caching is turned off, so each bind reads the image from its file rather than
            // from a disk cache.
            Glide.with(activity).load(selectedImages.get(position).getImagePath()).apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.imageview);


            // Start a drag whenever the image is long-pressed
            holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    touchHelper.startDrag(holder);
                    return true;
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeleteDialog(position);
                }
            });

            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity registers itself before the editor starts, so the edit comes
                    // back through editImageReplaceInList. The position travels as a String extra.
                    EditImageActivity.setEditImageReplace(ImageArrangeActivity.this);
                    Intent intent = new Intent(activity, EditImageActivity.class);
                    intent.putExtra("imagepath", selectedImages.get(position).getImagePath().toString());
                    intent.putExtra("position", String.valueOf(position));
                    startActivity(intent);
                }
            });
        }

        /**
         * On Yes, this removes the image at pos and updates the rows after it so their positions
         * shift down, then refreshes the counter. When one image or none is left, a toast shows
         * and the screen closes, in line with the two-image minimum that Save checks.
         */
        private void openDeleteDialog(final int pos) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Are you sure, You wanted to delete ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        selectedImages.remove(pos);
                        notifyItemRemoved(pos);
                        notifyItemRangeChanged(pos, selectedImages.size());
                        tv_selectTotalImage.setText("" + selectedImages.size());
                        if(selectedImages.size() <=1){
                            Utility.ToastMassage("You have to select at least 2 images !!!");
                            finish();
                        }
                    } catch (IndexOutOfBoundsException arr) {
                        // If pos no longer fits the list, the removal throws before anything
                        // changes, and the exception is only logged.
                        arr.printStackTrace();
                    }

                }

            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // A missing list counts as zero rows.
            return (selectedImages == null) ? 0 : selectedImages.size();
        }



        /**
         * Moves one entry by removing it from oldPosition and inserting a new model built from it
         * at newPosition. For example, moving [A, B, C] from 0 to 2 gives [B, C] and then [B, C,
         * A].
         */
        @Override
        public void onViewMoved(int oldPosition, int newPosition) {
            ImageSelectionModel target = new ImageSelectionModel(selectedImages.get(oldPosition));
            selectedImages.remove(oldPosition);
            selectedImages.add(newPosition, target);
            notifyItemMoved(oldPosition, newPosition);
        }

        void setTouchHelper(ItemTouchHelper touchHelper) {
            this.touchHelper = touchHelper;
        }

        /**
         * Holds the image, delete and edit views of one grid cell.
         */
        class PagesViewHolder extends RecyclerView.ViewHolder {
            ImageView imageview, deleteView, editView;

            PagesViewHolder(View itemView) {
                super(itemView);
                editView = itemView.findViewById(R.id.imageview_edit);
                deleteView = itemView.findViewById(R.id.imageview_delete);
                imageview = itemView.findViewById(R.id.imageview);
            }

        }

    }
}
