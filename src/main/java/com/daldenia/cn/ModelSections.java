/*
 * Splits a model list into at most two sections and builds the header and trailing views for the
 * model dropdown. build sorts each model into one of two lists by isPercall, then section()
 * buckets each list by categoryId and orders the buckets into groups. Section titles appear only
 * when both lists are non-empty, and group titles only when some model in either list has a
 * positive categoryId. The header builders and the height helpers take the same flag and should
 * change together, because each height differs by exactly as much as its header's top padding.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 模型下拉的双层分区 + 组头统一样式。 */
final class ModelSections {

    /**
     * One category bucket, with models kept in input order; title is null when group titles are
     * turned off.
     */
    static final class Group {
        final String title;
        final List<ModelCatalog.Model> models = new ArrayList<>();

        Group(String title) {
            this.title = title;
        }
    }

    /**
     * percall records which of the two lists the section holds; title is null when only one kind
     * of model exists.
     */
    static final class Section {
        final String title;
        final boolean percall;
        final List<Group> groups = new ArrayList<>();

        Section(String title, boolean percall) {
            this.title = title;
            this.percall = percall;
        }
    }

    private ModelSections() {
    }

    /**
     * An empty input returns an empty list. With three usage models and no percall ones, the
     * result is a single Section with a null title.
     */
    static List<Section> build(Context ctx, List<ModelCatalog.Model> entries) {
        List<ModelCatalog.Model> usage = new ArrayList<>();
        List<ModelCatalog.Model> percall = new ArrayList<>();
        boolean hasCategory = false;
        for (ModelCatalog.Model model : entries) {
            if (model.isPercall()) {
                percall.add(model);
            } else {
                usage.add(model);
            }
            // This flag spans both lists, so group titles appear in both sections or in neither.
            if (model.categoryId > 0) {
                hasCategory = true;
            }
        }
        boolean sections = !usage.isEmpty() && !percall.isEmpty();
        List<Section> result = new ArrayList<>();
        if (!usage.isEmpty()) {
            // The usage section is always added before the percall one.
            result.add(section(ctx, sections ? ctx.getString(R.string.model_section_usage) : null,
                    false, usage, hasCategory));
        }
        if (!percall.isEmpty()) {
            result.add(section(ctx, sections ? ctx.getString(R.string.model_section_percall) : null,
                    true, percall, hasCategory));
        }
        return result;
    }

    private static Section section(
            Context ctx,
            String title,
            boolean percall,
            List<ModelCatalog.Model> entries,
            boolean withTitles) {
        Section section = new Section(title, percall);
        // The LinkedHashMap keeps categories in first-seen order, and each bucket keeps input
        // order; the sort below reorders only the categories.
        Map<Long, List<ModelCatalog.Model>> buckets = new LinkedHashMap<>();
        for (ModelCatalog.Model model : entries) {
            List<ModelCatalog.Model> bucket = buckets.get(model.categoryId);
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets.put(model.categoryId, bucket);
            }
            bucket.add(model);
        }
        List<Long> ids = new ArrayList<>(buckets.keySet());
        // 未分类（id 为 0）排在最后，其余按分类排序值、名称、id 排
        Collections.sort(ids, (a, b) -> {
            // Keys are unique, so at most one id is 0, and it sorts last. Other ids compare by the
            // first model's categorySort, then by category name, then by id. Example: ids [0, 5,
            // 3] with sort values 2 for id 5 and 1 for id 3 come out as [3, 5, 0].
            boolean otherA = a == 0;
            boolean otherB = b == 0;
            if (otherA || otherB) {
                return otherA == otherB ? 0 : (otherA ? 1 : -1);
            }
            ModelCatalog.Model ma = buckets.get(a).get(0);
            ModelCatalog.Model mb = buckets.get(b).get(0);
            if (ma.categorySort != mb.categorySort) return Integer.compare(ma.categorySort, mb.categorySort);
            int byName = ma.category.compareTo(mb.category);
            return byName != 0 ? byName : Long.compare(a, b);
        });
        for (Long id : ids) {
            List<ModelCatalog.Model> bucket = buckets.get(id);
            // When titles are on, id 0 and a category with an empty name both fall back to the
            // model_group_other label, so a bucket with id 7 and name "" is shown as "other" too.
            String head = withTitles
                    ? (id != 0 && !bucket.get(0).category.isEmpty()
                        ? bucket.get(0).category
                        : ctx.getString(R.string.model_group_other))
                    : null;
            Group group = new Group(head);
            group.models.addAll(bucket);
            section.groups.add(group);
        }
        return section;
    }

    /**
     * continueSection cuts the top padding from 12 dp to 2 dp. sectionHeaderHeight subtracts the
     * same 10 dp (32 to 22).
     */
    static TextView sectionHeader(Context ctx, String text, boolean continueSection) {
        TextView header = new TextView(ctx);
        header.setText(text);
        header.setTextSize(13);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        header.setPadding(
                UiKit.dp(ctx, 10),
                UiKit.dp(ctx, continueSection ? 2 : 12),
                UiKit.dp(ctx, 10),
                UiKit.dp(ctx, 2));
        return header;
    }

    /**
     * first cuts the top padding from 6 dp to 2 dp. groupHeaderHeight subtracts the same 4 dp (24
     * to 20).
     */
    static TextView groupHeader(Context ctx, String text, boolean first) {
        TextView header = new TextView(ctx);
        header.setText(text);
        header.setTextSize(12);
        header.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        header.setPadding(
                UiKit.dp(ctx, 10),
                UiKit.dp(ctx, first ? 2 : 6),
                UiKit.dp(ctx, 10),
                UiKit.dp(ctx, 2));
        return header;
    }

    static int sectionHeaderHeight(Context ctx, boolean continueSection) {
        return UiKit.dp(ctx, continueSection ? 22 : 32);
    }

    static int groupHeaderHeight(Context ctx, boolean first) {
        return UiKit.dp(ctx, first ? 20 : 24);
    }

    /** 按次付费行的尾部：常规灰、无余量红——"我还能用几次"必须看得清。 */
    static TextView percallLeft(Context ctx, ModelCatalog.Model model) {
        // Only a positive count gets the secondary colour. Zero or a negative value turns red and
        // bold. The isDown dimming to 60% alpha is applied separately, on top of either style.
        int left = model.percallLeftNow();
        TextView label = new TextView(ctx);
        label.setText(ctx.getString(R.string.model_option_percall_left, left));
        label.setTextSize(12);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        if (left > 0) {
            label.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        } else {
            label.setTextColor(ContextCompat.getColor(ctx, R.color.danger_red));
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        if (model.isDown()) {
            label.setAlpha(0.6f);
        }
        return label;
    }
}
