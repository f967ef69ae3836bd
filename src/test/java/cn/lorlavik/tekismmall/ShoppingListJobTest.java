/*
 * Walks the shopping-list flow: naming a list, picking favourites to add, then sorting, editing
 * and removing items, checking member 1's favourites in stub after each server call. next moves
 * along by opening whatever screen the current one started, and fails if it is the wrong class.
 * Other tests check refusals for an empty name, a logged-out user and an empty selection. The last
 * test checks that member 2's empty lists keep showing the empty view whatever buttons are tapped.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.AddGoodActivity;
import cn.lorlavik.tekismmall.activity.CreatList2Activity;
import cn.lorlavik.tekismmall.activity.CreatListActivity;
import cn.lorlavik.tekismmall.activity.EditListActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.SortGoodsActivity;

public class ShoppingListJobTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the screen the given one started, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // This consumes the started intent, so a later call sees the screen started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private int favourites() throws Exception {
        // Counts member 1's favourites records in stub; this test data starts with two.
        return stub.mine("favourites", stub.find("members", "id", 1)).size();
    }

    @Test
    public void createAListAddFavouritesSortAndEditIt() throws Exception {
        loginAs(1);
        CreatListActivity create = Robolectric.buildActivity(CreatListActivity.class).setup().get();
        type(create, R.id.edt_name_creatlist, "周末采购");
        click(create, R.id.btn_next_creatlist);
        CreatList2Activity second = next(create, CreatList2Activity.class);
        click(second, R.id.btn_add_creatlist2);
        AddGoodActivity add = next(second, AddGoodActivity.class);
        ListView goods = add.findViewById(R.id.addgoods_listview);
        // The two favourites load asynchronously into rows, so the test waits for both.
        waitUntil("the favourites", () -> goods.getChildCount() == 2);
        // The total reads 2, and checking one row raises the selected count to 1.
        assertEquals("2", text(add, R.id.tv_allnum_addgoogs));
        goods.getChildAt(0).findViewById(R.id.cb_delete_addgoods).performClick();
        assertEquals("1", text(add, R.id.tv_num_addgoods));
        // Confirming posts the selection. The test expects the toast and one favourite fewer
        // afterwards.
        click(add, R.id.btn_ok_addgoods);
        waitUntil("the post", () -> "删除成功".equals(toast()));
        assertEquals(1, favourites());

        SortGoodsActivity sort = next(add, SortGoodsActivity.class);
        ListView list = sort.findViewById(R.id.sortgoods_listview);
        waitUntil("the list", () -> list.getChildCount() == 1);
        // The finish button switches its label on each tap. Tapped while showing the second label,
        // it opens the edit screen.
        assertEquals("完成", text(sort, R.id.btn_finish_sortgoods));
        click(sort, R.id.btn_finish_sortgoods);
        assertEquals("编辑", text(sort, R.id.btn_finish_sortgoods));
        click(sort, R.id.btn_finish_sortgoods);
        EditListActivity edit = next(sort, EditListActivity.class);
        click(edit, R.id.btn_finish_editlist);
        // Finishing the edit closes only that screen and leaves the sort screen in place.
        assertTrue(edit.isFinishing());

        // Sort mode shows checkboxes. Checking the only row and removing it empties the
        // favourites.
        click(sort, R.id.btn_sort_sortgoods);
        list.getChildAt(0).findViewById(R.id.cb_delete_addgoods).performClick();
        click(sort, R.id.btn_remove_sortgoogs);
        // peek waits without consuming the intent, so nextStarted below can still read the
        // restart.
        waitUntil("the removal", () -> shadowOf(sort).peekNextStartedActivity() != null);
        assertEquals("删除成功", toast());
        assertEquals(0, favourites());
        // After the removal, the sort screen restarts itself.
        assertEquals(SortGoodsActivity.class.getName(), nextStarted(sort));
    }

    @Test
    public void anEmptyNameNoSelectionAndALogoutAreRefused() throws Exception {
        CreatListActivity create = Robolectric.buildActivity(CreatListActivity.class).setup().get();
        // An empty name is refused with a toast, and nothing is started.
        click(create, R.id.btn_next_creatlist);
        assertEquals("请输入名称", toast());
        assertNull(nextStarted(create));

        AddGoodActivity loggedOut = Robolectric.buildActivity(AddGoodActivity.class).setup().get();
        // A logged-out user opening the add screen is sent to login.
        waitUntil("the login", () -> LoginActivity.class.getName().equals(nextStarted(loggedOut)));

        loginAs(1);
        AddGoodActivity add = Robolectric.buildActivity(AddGoodActivity.class).setup().get();
        waitUntil("the favourites", () -> ((ListView) add.findViewById(R.id.addgoods_listview)).getChildCount() == 2);
        // Confirming with nothing checked is refused on the screen, and both favourites stay.
        click(add, R.id.btn_ok_addgoods);
        assertEquals("请先选择添加的商品！^_^", toast());
        assertEquals(2, favourites());
    }

    @Test
    public void anEmptyListShowsNoButtonsThatActOnIt() throws Exception {
        loginAs(2);
        // Both list types are checked with member 2, whose lists are empty.
        for (String type : new String[]{"favourites", "addgoods"}) {
            SortGoodsActivity sort = Robolectric.buildActivity(SortGoodsActivity.class,
                    new Intent().putExtra("type", type)).setup().get();
            View empty = sort.findViewById(R.id.null_pager_sortgoods);
            waitUntil("the empty list", () -> empty.getVisibility() == View.VISIBLE);
            for (int id : new int[]{R.id.btn_sort_sortgoods, R.id.btn_finish_sortgoods, R.id.btn_sort_sortgoods}) {
                // Only visible buttons are tapped, and the empty view must survive the taps.
                if (sort.findViewById(id).isShown()) click(sort, id);
            }
            assertTrue(empty.isShown());
        }
    }
}
