/*
 * Lets the user browse image folders and collect images, requiring at least two before opening the
 * arrangement screen. The upper grid shows either folder entries (item type 1) from
 * ConstantsVar.filesFolders or image entries from ConstantsVar.filesImages. Tapping a folder fills
 * filesImages and swaps in a new adapter, and back clears that list to restore the folder view.
 * Tapping an image appends it to filesSelected, which feeds a horizontal strip with delete buttons
 * and a count label. The static lists in ConstantsVar outlive this activity, so the folder scan in
 * GetAllImages starts only while the shared folder list is empty.
 */
package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valrario.tools.R;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.utility.ConstantsVar;
import com.valrario.tools.utility.GetAllImages;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectImageActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerview_album,recyclerViewSelectPhotos;
    private ItemArrayAdapter itemArrayAdapter;
    /**
     * Created at field initialisation so that it already exists when the first image tap notifies
     * it.
     */
    private SelectedImageAdapter selectedImageAdapter = new SelectedImageAdapter();
    /**
     * Images in tap order; nothing stops the same image from being added twice, and each copy
     * counts toward the minimum.
     */
    private ArrayList<ImageSelectionModel> filesSelected = new ArrayList<>();
    private TextView tv_selectTotalImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);

        tv_selectTotalImage = findViewById(R.id.tv_selectTotalImage);

        findViewById(R.id.iv_backpress).setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);

        recyclerview_album = findViewById(R.id.recyclerview_album);
        recyclerview_album.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter holds the shared list itself rather than a copy, so entries added to
        // filesFolders appear after a notify.
        itemArrayAdapter = new ItemArrayAdapter(this, ConstantsVar.filesFolders);
        recyclerview_album.setAdapter(itemArrayAdapter);

        recyclerViewSelectPhotos = findViewById(R.id.recyclerview_selectPhotos);
        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(SelectImageActivity.this, LinearLayoutManager.HORIZONTAL, false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewSelectPhotos.getContext(),DividerItemDecoration.HORIZONTAL);
        recyclerViewSelectPhotos.addItemDecoration(dividerItemDecoration);

        recyclerViewSelectPhotos.setLayoutManager(horizontalLayoutManager);
        recyclerViewSelectPhotos.setAdapter(selectedImageAdapter);

        // Built on the main thread in onCreate, so messages are handled on it. A message with what
        // == 100 refreshes the grid; other values are ignored.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 100) {
                    itemArrayAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        if (ConstantsVar.filesFolders.size() <= 0) {
            // GetAllImages is given this handler and the path chosen by getStoragePath.
            new GetAllImages(handler, this).execute(getStoragePath());
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.iv_backpress:
                onBackPressed();
                break;

            case R.id.btSave:
                // Needs more than one, i.e. at least two images; with zero or one, the error
                // string is shown and the screen stays open.
                if (filesSelected.size()>1){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SelectImageList", filesSelected);

                    Intent intent = new Intent(this, ImageArrangeActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing here means back from the arrangement screen does not return to
                    // this picker.
                    finish();

                }else
                    Utility.ToastMassage(getResources().getString(R.string.min_images_error));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A non-empty filesImages marks the image level, so back returns to the folder grid by
        // clearing it and rebinding filesFolders; at the folder level, back leaves the activity.
        // Opening a folder with no matching images leaves filesImages empty, so back then exits
        // directly.
        if (ConstantsVar.filesImages.size() != 0){
            ConstantsVar.filesImages.clear();
            itemArrayAdapter = new ItemArrayAdapter(SelectImageActivity.this, ConstantsVar.filesFolders);
            recyclerview_album.setAdapter(itemArrayAdapter);
            itemArrayAdapter.notifyDataSetChanged();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Adapter for the strip of chosen images, bound directly to filesSelected.
     */
    class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.SubAdapter> {

        @NonNull
        @Override
        public SubAdapter onCreateViewHolder(@NonNull ViewGroup viewGroup, int i){
            // Inflating with a null parent means the item root's layout parameters are not
            // applied.
            return new SubAdapter(LayoutInflater.from(SelectImageActivity.this).inflate( R.layout.item_selectedimage, null ));
        }

        @Override
        public void onBindViewHolder(@NonNull SubAdapter subAdapter, final int position){
            // These views are stored in adapter fields that each bind overwrites; each delete
            // listener uses only its own captured position.
            selectImage = subAdapter.itemView.findViewById(R.id.selectImage);
            delectImage = subAdapter.itemView.findViewById(R.id.delectImage);

                Glide.with(SelectImageActivity.this).load(filesSelected.get(position).getImagePath())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                        .into(selectImage);

                  delectImage.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view){
                           // Removes by the position captured at bind time. The range change then
                           // rebinds later rows so their listeners pick up shifted positions. For
                           // example, with three selected, deleting position 0 leaves size 2 and
                           // rebinds rows 0 and 1.
                           filesSelected.remove(position);
                          notifyItemRemoved(position);
                          notifyItemRangeChanged(position, filesSelected.size());
                          tv_selectTotalImage.setText(""+filesSelected.size());
                      }
                  });
        }

        @Override
        public int getItemCount() {
            return filesSelected.size();
        }

        class SubAdapter extends RecyclerView.ViewHolder {
            SubAdapter(@NonNull View itemView){
                super(itemView);
            }
        }
        ImageView selectImage ;
        ImageView delectImage ;
    }

    /**
     * Serves the album grid; the same class shows folders or images depending on the list it is
     * given.
     */
    public class ItemArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final int TYPE_ONE = 1;
        private static final int TYPE_TWO = 2;
        private ArrayList<ImageSelectionModel> itemList;
        Context context;
        int tot =0;
        ItemArrayAdapter(Context context, ArrayList<ImageSelectionModel> itemList) {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getItemCount() {
            return (itemList == null) ? 0 : itemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An item type of 1 selects the folder layout, and any other value selects the image
            // layout.
            return  itemList.get(position).getItemType() == 1 ?  TYPE_ONE : TYPE_TWO;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=null;
            switch (viewType) {

                case TYPE_ONE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folderimage, parent, false);
                    return new ViewHolderFolder(view);

                case TYPE_TWO:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_galleryimage, parent, false);
                    return new ViewHolderImage(view);

                default:
                    // Unreachable while getItemViewType returns only TYPE_ONE or TYPE_TWO.
                    throw new RuntimeException("The type has to be ONE or TWO");
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            switch (holder.getItemViewType()){

                case TYPE_ONE:
                    initLayoutFolder((ViewHolderFolder) holder, position);
                    break;

                case TYPE_TWO:
                    initLayoutImage((ViewHolderImage) holder, position);
                    break;
            }


        }

        @SuppressLint("SetTextI18n")
        private void initLayoutFolder(ViewHolderFolder holder, final int pos)
        {

            // Per-folder count shown in parentheses; for example, a folder holding a.jpg, b.PNG
            // and c.mp4 shows (2).
            int total = 0;
            // The map goes from a folder to its files. Only names ending in .png, .jpeg or .jpg, in
            // any case, are counted. tot keeps adding on every bind and is never reset.
            for (File file: ConstantsVar.hashMap.get(itemList.get(pos).getImagePath())) {
                if (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".jpg")) {
                    total++;
                    tot++;
                }
            }

            holder.tv_folderTotal.setText("("+total+")");
            holder.tv_folderName.setText(itemList.get(pos).getImagePath().getName());

                // A folder whose name is exactly "0" is relabelled in the UI only.
                if (itemList.get(pos).getImagePath().getName().equals("0"))
                  holder.tv_folderName.setText("Others");

            // The thumbnail comes from the model's folder image, not from the files counted above.
            Glide.with(context).load(itemList.get(pos).getFolderImage())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                    .into(holder.folderImage);

            // Opening a folder swaps the grid to show that folder's images
            holder.folder_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file list for the tapped folder, looked up by the folder File from the
                    // model.
                    List<File> files = ConstantsVar.hashMap.get(itemList.get(pos).getImagePath());

                    // Cleared before refilling so that images from a previously opened folder do
                    // not carry over.
                    ConstantsVar.filesImages.clear();
                    for (File file: files ){
                        if (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".jpg")){
                            ImageSelectionModel models = new ImageSelectionModel();
                            models.setImagePath(file);
                            models.setItemType(2);
                            ConstantsVar.filesImages.add(models);
                        }
                    }

                    recyclerview_album.removeAllViews();
                    // Replaces the outer itemArrayAdapter field, so onBackPressed and the load
                    // handler afterwards act on this image-level adapter.
                    itemArrayAdapter = new ItemArrayAdapter(SelectImageActivity.this, ConstantsVar.filesImages);
                    recyclerview_album.setAdapter(itemArrayAdapter);
                    notifyDataSetChanged();
                }
            });
        }


        private void initLayoutImage(ViewHolderImage holderimg, final int pos)
        {

            Glide.with(context).load(itemList.get(pos).getImagePath())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                    .into(holderimg.gallery_image);

            holderimg.gallery_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Appends the shared model object at this bind position, then scrolls the
                    // strip so the newest entry at the end is visible.
                    filesSelected.add(itemList.get(pos));
                    selectedImageAdapter.notifyDataSetChanged();
                    recyclerViewSelectPhotos.scrollToPosition(filesSelected.size()-1);
                    tv_selectTotalImage.setText(""+filesSelected.size());

                }
            });
        }

        /**
         * Holder for image cells; its image view doubles as the tap target for selection.
         */
        class ViewHolderImage extends RecyclerView.ViewHolder
        {
            public ImageView gallery_image;

            ViewHolderImage(View itemView){
                super(itemView);
                gallery_image = itemView.findViewById(R.id.gallery_image);
            }
        }

        /**
         * Holder for folder cells; the whole layout is the tap target that opens the folder.
         */
        class ViewHolderFolder extends RecyclerView.ViewHolder
        {
            RelativeLayout folder_layout;
            TextView tv_folderName,tv_folderTotal;
            ImageView folderImage;

            ViewHolderFolder(View itemView){
                super(itemView);
                folder_layout = itemView.findViewById(R.id.folder_layout);
                tv_folderName = itemView.findViewById(R.id.tv_folderName);
                tv_folderTotal = itemView.findViewById(R.id.tv_folderTotal);
                folderImage = itemView.findViewById(R.id.folderImage);
            }
        }
    }

    // Prefers a readable secondary storage volume over the primary external storage
    String getStoragePath() {
        // The secondary volumes are searched only while primary external storage is mounted and
        // /storage can be listed.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // listFiles returns null when /storage cannot be listed, which the loop below turns
            // into an empty array.
            File[] fileList = new File("/storage/").listFiles();
            for (File file : fileList != null ? fileList : new File[0]) {
                // The first readable directory that is not the primary storage path wins and sets
                // the shared sdCard flag; which entry comes first depends on listFiles, whose
                // order is not guaranteed.
                if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && file.isDirectory() && file.canRead()) {
                    ConstantsVar.sdCard = true;
                    return file.getAbsolutePath();
                }
            }
        }
        // Fallback when no other volume qualifies or primary storage is not mounted.
        return Environment.getExternalStorageDirectory().toString();
    }
}
