package com.dradador.xykey;

import app.model.Account;
import app.model.Hero;
import com.dradador.xykey.tool.AppNaxy;
import com.dradador.xykey.tool.CryptoUtil;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Test data: keys stored the way ActivityKeyAdd stores them, encrypted under a master password. */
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

    static String decrypt(String master, String stored) {
        return CryptoUtil.decrypt(master, stored);
    }
}
