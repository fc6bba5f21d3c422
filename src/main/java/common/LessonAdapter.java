/*
 * Binds a pack's LessonItems to rows of the given layout, and for the lesson list layout also
 * handles taps. The opened mark is read from the shared "MyLessonsFile" preferences under
 * lessonKey + "-" + id, so key "1-1" and id "2" read "1-1-2", the flag the lesson screen sets. A
 * tap first starts the audio download if there is no local copy, registering the task in
 * AppHelper.downloadTasks, then starts DetailActivity with the lesson's fields as extras.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.AppHelper;
import com.renvenia.BackgroundTask;
import com.renvenia.LessonItem;
import com.renvenia.R;
import com.renvenia.TouchFeedbackListener;
import com.renvenia.activity.DetailActivity;

import java.io.File;
import java.util.List;

/**
 * A pack's lessons: title, summary and a mark on those opened before. In the lesson list
 * (item_lesson) a tap opens the lesson screen and fetches the lesson's audio when it is not
 * downloaded yet; the lesson screen's dialog handles its taps itself.
 */
public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.Holder> {
    private final Context context;
    private final int layoutId;
    private final List<LessonItem> lessons;

    public LessonAdapter(Context context, int layoutId, List<LessonItem> lessons) {
        this.context = context;
        this.layoutId = layoutId;
        this.lessons = lessons;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final View opened;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
            opened = view.findViewById(R.id.opened);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        LessonItem lesson = lessons.get(position);
        holder.title.setText(lesson.getTitle());
        holder.content.setText(lesson.getContent());
        // Read afresh on every bind, so a rebind shows lessons opened since.
        boolean opened = context.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE)
                .getBoolean(lesson.getLessonKey() + "-" + lesson.getId(), false);
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
        // shows.
        holder.opened.setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
        if (layoutId == R.layout.item_lesson) {
            // Listeners are set again on every bind, so a recycled row opens the lesson it now
            // shows.
            holder.itemView.setOnTouchListener(new TouchFeedbackListener());
            holder.itemView.setOnClickListener(v -> open(lesson));
        }
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    private void open(LessonItem lesson) {
        String audio = lesson.getAudioPath();
        // The local name is everything after the last '/', so "a/b/101.wav" becomes 101.wav inside
        // AppHelper.audioPath.
        File local = new File(AppHelper.audioPath + audio.substring(audio.lastIndexOf('/') + 1));
        // The file exists only once a finished download has been renamed into place.
        if (!local.exists()) {
            BackgroundTask task = new BackgroundTask(audio, local);
            AppHelper.downloadTasks.add(task);
            task.start();
        }

        // The lesson screen is started whether or not the download has finished. DetailActivity
        // reads these extras by their exact keys.
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("Title", lesson.getTitle());
        intent.putExtra("Content", lesson.getContentLong());
        intent.putExtra("AudioSrc", audio);
        intent.putExtra("ID", lesson.getId());
        intent.putExtra("PackName", lesson.getPackName());
        intent.putExtra("KeyStore", lesson.getLessonKey());
        intent.putStringArrayListExtra("ArrayID", lesson.getIdList());
        context.startActivity(intent);
    }
}
