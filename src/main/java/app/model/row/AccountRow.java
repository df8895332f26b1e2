/*
 * Snapshot of an Account for list display; the constructor copies id, name, login, both passwords
 * and url, and stores the list position as index.
 */
package app.model.row;

import app.model.Account;

public final class AccountRow extends Row {

    private int id;
    private String name;
    private String login;
    private String password;
    private String confirmPassword;
    private int index;
    private String url;

    /**
     * Values are read once, so later setter calls on the Account do not change this row.
     */
    public AccountRow(Account model, int position) {
        super();
        this.index = position;
        this.id = model.getId();
        this.name = model.getName();
        this.login = model.getLogin();
        this.password = model.getPassword();
        this.confirmPassword = model.getConfirmPassword();
        this.url = model.getUrl();
    }

    public final String getLogin() {
        return this.login;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getConfirmPassword() {
        return this.confirmPassword;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getUrl() {
        return this.url;
    }
}
