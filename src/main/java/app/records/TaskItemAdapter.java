/*
 * Binds file-processing task rows in a list. convert shows each task's source and output names,
 * the source path, quality, operation name, a text summary of the task from describeTask, the
 * source size and image dimensions when the file exists, and a status-dependent icon, colour and
 * label. describeTask builds the summary from the task's size mode and values. Subclasses supply
 * the rest of the ItemAdapter contract.
 */
package app.records;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.callback.FilePreviewClickListener;
import com.garrolix.libs.android.common.widgets.IconTextView;

import app.util.FileUtils;
import app.util.TextUtils2;

import adapter.ItemAdapter;

import java.io.File;
import java.util.List;

import image.ImageLoader;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import model.FileItem;

import holder.ViewHolder;

public abstract class TaskItemAdapter extends ItemAdapter<FileItem> {

    /**
     * Kept for the preview click listener, which needs the activity rather than a plain context.
     */
    private BasePluginActivity activity;
    private String[] typeNames = null;

    public TaskItemAdapter(BasePluginActivity activity, int itemLayoutId, List<FileItem> items) {
        super(activity, itemLayoutId, items);
        this.activity = activity;
        // Indexed by getTaskType() in convert, so it needs an entry for every operation type
        // value.
        typeNames = context.getResources().getStringArray(2130903045);
    }

    @Override
    public void convert(ViewHolder holder, FileItem item, int position) {
        // itv_action is the status icon, tv_action the status label, and bt_original the button
        // that previews the source file.
        IconTextView itv_action = (IconTextView) holder.getView(2131362226);
        TextView tv_action = (TextView) holder.getView(2131362753);
        ViewGroup root_view = (ViewGroup) holder.getView(2131362286);
        View bt_original = holder.getView(2131361964);
        String destFileName = item.getOutputFile().getName();
        File origFile = item.getSourceFile();
        String fileName = origFile.getName();
        String typeName = typeNames[item.getTaskType()];
        String actionDesc = describeTask(context, item);

        holder.setText(2131362710, fileName);
        holder.setText(2131362718, origFile.getAbsolutePath());
        holder.setText(2131362751, destFileName);
        // Quality is a fraction, so 0.85 is shown as "85%"; the int cast truncates, so 0.999 gives
        // "99%".
        holder.setText(2131362731, String.format("%d%%", (int) (item.getQuality() * 100)));
        holder.setText(2131362680, typeName);
        holder.setText(2131362740, actionDesc);
        // Placeholders are set first so a recycled row never keeps the size and dimensions of an
        // earlier task when the source file is missing.
        holder.setText(2131362738, "-- x --");
        holder.setText(2131362676, "----");

        if (origFile.exists()) {
            // The size is shown only for local files, and the dimensions are read from the file on
            // every bind.
            holder.setText(2131362676, FileUtils.isLocalFile(origFile) ? FileUtils.formatFileSize(origFile.length()) : "----");
            ImageLoader.ImageSize imageSize = ImageLoader.readImageSize(origFile);
            holder.setText(2131362738, imageSize.getWidth() + "x" + imageSize.getHeight());
        }

        if (item.getStatus() == 4) {
            holder.setText(2131362664, TextUtils2.formatDateTime(item.getCreateTime()));
            String statusName = context.getString(2131887774);
            // The status text has a second string added in parentheses only when the first is
            // non-empty.
            tv_action.setText(TextUtils2.allNotEmpty(statusName) ? statusName + "(" + context.getString(2131887727) + ")" : statusName);
            tv_action.setTextColor(context.getResources().getColor(2131099706));
        } else {
            holder.setText(2131362664, "----");
            tv_action.setText(2131886206);
            tv_action.setTextColor(context.getResources().getColor(2131099810));
        }

        bt_original.setOnClickListener(new FilePreviewClickListener(activity, item, true));
        // The preview button is hidden for non-local sources, but its listener is still set.
        bt_original.setVisibility(FileUtils.isLocalFile(origFile) ? View.VISIBLE : View.GONE);

        // Clears the rotating animation that status 3 starts, so a recycled row does not keep
        // spinning after its task changes status.
        itv_action.clearAnimation();
        // Statuses 1 and 3 do not set itv_action's visibility, so the row keeps whatever an
        // earlier bind left. Any status outside 1 to 5 leaves the icon and label as set above.
        switch (item.getStatus()) {
            case 1:
                holder.setTextRes(2131362753, 2131887787);
                break;
            case 2:
                itv_action.setVisibility(View.VISIBLE);
                itv_action.setText(2131886596);
                itv_action.setTextColor(context.getResources().getColor(2131099812));
                holder.setTextRes(2131362753, 2131886207);
                break;
            case 3:
                itv_action.setText(2131886601);
                itv_action.startAnimation(AnimationUtils.loadAnimation(context, 2130772000));
                itv_action.setTextColor(context.getResources().getColor(2131099812));
                holder.setTextRes(2131362753, 2131886184);
                break;
            case 4:
                itv_action.setVisibility(View.VISIBLE);
                itv_action.setText(2131886772);
                itv_action.setTextColor(context.getResources().getColor(2131099706));
                holder.setTextRes(2131362753, 2131886170);
                break;
            case 5:
                itv_action.setVisibility(View.VISIBLE);
                itv_action.setText(2131886777);
                itv_action.setTextColor(Color.RED);
                holder.setTextRes(2131362753, 2131887622);
                break;
        }
    }


    /**
     * Builds a summary such as "label(640 x 480)" from the task's size mode. Modes 0 to 2 show
     * width and height as whole numbers, modes 3 to 5 treat them as fractions shown as
     * percentages, and mode 6 shows the target file size. Any other mode returns an empty string.
     * In every mode that uses width and height, a value of zero or less is replaced by the
     * unknown-size text, e.g. mode 3 with width 0.5 and height 0 gives "(50% x unknown)".
     */
    public static String describeTask(Context context, FileItem task) {
        String desc = "";
        String unknownSize = context.getString(2131886140);
        StringBuffer sizeDesc = new StringBuffer();
        switch (task.getSizeMode()) {
            case 0:
                if (task.getWidthValue() > 0) {
                    // The cast truncates, so a width of 640.7 is shown as "640".
                    sizeDesc.append(String.format("%d", (int) task.getWidthValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d", (int) task.getHeightValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131887614) + "(" + sizeDesc.toString() + ")";
                break;
            case 1:
                sizeDesc = new StringBuffer();
                if (task.getWidthValue() > 0) {
                    sizeDesc.append(String.format("%d", (int) task.getWidthValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d", (int) task.getHeightValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131886299) + "(" + sizeDesc.toString() + ")";
                break;
            case 2:
                sizeDesc = new StringBuffer();
                if (task.getWidthValue() > 0) {
                    sizeDesc.append(String.format("%d", (int) task.getWidthValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d", (int) task.getHeightValue()));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131886296) + "(" + sizeDesc.toString() + ")";
                break;
            case 3:
                sizeDesc = new StringBuffer();
                if (task.getWidthValue() > 0) {
                    // Here the value is a fraction: 0.25 becomes "25%".
                    sizeDesc.append(String.format("%d%%", (int) (task.getWidthValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d%%", (int) (task.getHeightValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131886146) + "(" + sizeDesc.toString() + ")";
                break;
            case 4:
                sizeDesc = new StringBuffer();
                if (task.getWidthValue() > 0) {
                    sizeDesc.append(String.format("%d%%", (int) (task.getWidthValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d%%", (int) (task.getHeightValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131886145) + "(" + sizeDesc.toString() + ")";
                break;
            case 5:
                sizeDesc = new StringBuffer();
                if (task.getWidthValue() > 0) {
                    sizeDesc.append(String.format("%d%%", (int) (task.getWidthValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                sizeDesc.append(" x ");
                if (task.getHeightValue() > 0) {
                    sizeDesc.append(String.format("%d%%", (int) (task.getHeightValue() * 100)));
                } else {
                    sizeDesc.append(unknownSize);
                }
                desc = context.getString(2131886144) + "(" + sizeDesc.toString() + ")";
                break;
            case 6:
                // Only the target byte count is used in this mode; width and height are ignored.
                desc = context.getString(2131887670) + "(" + FileUtils.formatFileSize(task.getTargetFileSize()) + ")";
                break;
        }
        return desc;
    }
}
