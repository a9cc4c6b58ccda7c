/*
 * Checks that list and grid row bindings are tied to an ItemViewHolder and that each view
 * extractor returns the exact views of its binding. A holder registers itself on the binding it is
 * built from and takes the binding's root as its itemView. Both extractors are probed through the
 * shared ItemBinding type, so one helper covers both layouts. A last test reads Glide's private
 * decodeFormat field by reflection to confirm the format configured for the app.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.Request;
import com.mivorio.dev137436.app610400.databinding.GridItemBinding;
import com.mivorio.dev137436.app610400.databinding.ItemBinding;
import com.mivorio.dev137436.app610400.databinding.ListItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ItemRowsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void holdersBindListAndGridRows() {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final ListItemBinding list = ListItemBinding.inflate(inflater, null);
        final ItemViewHolder holder = new ItemViewHolder(list);
        // Building the holder sets the binding's holder field to it and uses the binding's root
        // view as itemView.
        assertSame(holder, list.holder);
        assertSame(list.getRoot(), holder.itemView);
        // A dynamic proxy implements Request with every method returning null; only its identity
        // matters, because the check is that setRequest and getRequest hand back the same object.
        final Request request = (Request) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Request.class}, (proxy, method, args) -> null);
        holder.setRequest(request);
        assertSame(request, holder.getRequest());

        assertViews(new ListItemViews(), list);

        final GridItemBinding grid = GridItemBinding.inflate(inflater, null);
        // The holder is not kept, yet building it must still set grid.holder to that new instance.
        assertSame(new ItemViewHolder(grid), grid.holder);
        assertViews(new GridItemViews(), grid);
    }

    /**
     * assertSame requires each getter to return the binding's own view object, not an equal one.
     */
    private static void assertViews(ItemViewExtractor views, ItemBinding binding) {
        assertSame(binding.thumbnail, views.getThumbnailView(binding));
        assertSame(binding.title, views.getTitleView(binding));
        assertSame(binding.subtitle, views.getSubtitleView(binding));
        assertSame(binding.duration, views.getDurationView(binding));
        assertSame(binding.menu, views.getMenuView(binding));
    }

    @Test(expected = ClassCastException.class)
    public void listViewsRejectAGridBinding() {
        // The test passes only if ListItemViews throws ClassCastException for a grid binding, so
        // the list extractor cannot be used on grid rows.
        new ListItemViews().getTitleView(GridItemBinding.inflate(LayoutInflater.from(activity), null));
    }

    @Test
    public void glideReadsTheConfigurationFromTheManifest() throws Exception {
        final Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // The field is read from the instance that Glide.get builds for the activity, which must
        // use ARGB_8888 decoding.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(activity)));
    }
}
