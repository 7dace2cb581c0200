package app.db;

/**
 * The app's database as one object; the work on it is done through CashboxDbHelper.
 */
public final class Database {

    public static final Database INSTANCE = new Database();

    private Database() {
    }
}
