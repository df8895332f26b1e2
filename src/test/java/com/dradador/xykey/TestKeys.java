package com.dradador.xykey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.model.Account;
import app.model.Hero;
import com.dradador.xykey.tool.AppNaxy;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/**
 * Test data: keys stored the way ActivityKeyAdd stores them, encrypted under a master password;
 * and typing into a screen's rows as a user does.
 */
final class TestKeys {
    private TestKeys() {
    }

    static AppNaxy app() {
        return (AppNaxy) RuntimeEnvironment.getApplication();
    }

    /** Stores a key in the category with the given id and returns it as read back, with its row id. */
    static Account store(String master, String name, String login, String password, int category) {
        Account key = new Account();
        key.setName(CryptoUtil.encrypt(master, name));
        key.setLogin(CryptoUtil.encrypt(master, login));
        key.setPassword(CryptoUtil.encrypt(master, password));
        key.setCategory(category);
        key.setLevel(1);
        key.setTime(1000);
        key.setHash(CryptoUtil.md5(name + login));
        app().getDbManager().insertKey(key);
        List<Account> all = app().getDbManager().getAllKeys();
        return all.get(all.size() - 1);
    }

    /** Names a category (by id) the way ActivityCategory does: encrypted under the master password. */
    static void nameCategory(String master, int id, String name) {
        for (Hero hero : app().getDbManager().getCategories()) {
            if (hero.getId() == id) {
                hero.setName(CryptoUtil.encrypt(master, name));
                app().getDbManager().updateCategory(hero);
            }
        }
    }

    /** A row of the screen's R.id.recyclerView, laid out tall enough to hold every row. */
    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types into a row's field as a user does: the field takes the focus, then the text. */
    static void type(Activity a, int position, int id, String text) {
        EditText edit = row(a, position).findViewById(id);
        edit.requestFocus();
        shadowOf(a).setCurrentFocus(edit);
        edit.setText(text);
    }

    static String decrypt(String master, String stored) {
        return CryptoUtil.decrypt(master, stored);
    }
}
