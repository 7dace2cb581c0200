/*
 * Represents a cash register by its name and collects the register names known to the device from
 * settings and the database. loadCashboxes reads names from receipts and merges them with the
 * configured names from loadCashboxNames. It keeps the result in a static set guarded by lock and
 * hands out copies; clearCache resets it so the next call rereads. renameCashbox rewrites the old
 * name inside the newline-separated cashbox fields of products, customers, users, their groups and
 * time-record tasks, then starts a service-account login. Equality and hashing use only the name,
 * so sets hold one instance per name.
 */
package app.cashbox.data;

import android.content.Context;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.files2.Message2;
import app.group.TimeRecordTask;
import app.group.User;
import app.group.UserGroup;
import app.helper.DbUtility;
import app.product.Product;
import app.product.ProductGroup;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.position.ServiceSyncCallback;
import app.settings3.EntityType;
import app.settings3.PendingTask;
import app.settings3.SettingKey;

public final class Cashbox extends PendingTask
{
	/**
	 * Shared across threads; read and replaced only while holding lock.
	 */
	public static final HashSet cache = new HashSet();

	public static final Object lock = new Object();

	/**
	 * Set by loadCashboxes once cache is filled; clearCache turns it back off.
	 */
	public static boolean loaded = false;

	/**
	 * String hash of the name widened to long and returned as the id, so two different names can
	 * share an id; equals ignores it.
	 */
	public final long hash;

	public final String name;

	/**
	 * Sentinel that getDisplayName recognises by identity only; another Cashbox named "<NONE>"
	 * still equals it by name.
	 */
	public static final Cashbox NONE = new Cashbox("<NONE>");

	public Cashbox(String name)
	{
		this.hash = name.hashCode();
		this.name = name;
	}

	/**
	 * Logs in only when both the account name and password settings are non-empty; otherwise a
	 * non-null callback receives an error message about the missing account instead.
	 */
	public static void connectWithServiceAccount(Context act, Consumer callback)
	{
		if(!SettingKey.SERVICE_ACCOUNT_NAME.getString().isEmpty() && !SettingKey.SERVICE_ACCOUNT_PASSWD.getString().isEmpty())
			ReceiptPositionProcedures.loginDevice(act, SettingKey.SERVICE_ACCOUNT_NAME.getString(),
				SettingKey.SERVICE_ACCOUNT_PASSWD.getString(), new ServiceSyncCallback(callback, 1));
		else if(callback != null)
		{
			Message2 m = Message2.newError();
			m.setResource(R.string.txt_servicesNoAccount);
			callback.accept(m);
		}
	}

	public static void clearCache()
	{
		synchronized(Cashbox.lock)
		{
			Cashbox.cache.clear();
			Cashbox.loaded = false;
		}
	}

	/**
	 * validNames is newline-separated and an empty string returns the given list itself. Otherwise
	 * the output follows the order of validNames, taking the first box per name and skipping
	 * unknown names: "B\nA" over [A, B, C] gives [B, A].
	 */
	public static List filterByNames(String validNames, List CashBoxes)
	{
		if(validNames.isEmpty())
		{
			return CashBoxes;
		}

		String[] names = validNames.split("\n");
		ArrayList out = new ArrayList();

		for(String name : names)
		{
			for(Object box : CashBoxes)
			{
				if(name.equals(((Cashbox)box).name))
				{
					out.add(box);
					break;
				}
			}
		}
		return out;
	}

	/**
	 * Always contains the current setting's name, even when it is blank; the order of the returned
	 * list comes from a HashSet and is not stable.
	 */
	public static ArrayList loadCashboxNames(boolean inclClosingRuns)
	{
		String cashBoxName = SettingKey.CASHBOX_NAME.getString();
		HashSet<Cashbox> cashBoxes = new HashSet<>();
		cashBoxes.add(new Cashbox(cashBoxName));

		if(inclClosingRuns)
		{
			Cursor c = CashboxDbHelper.getCheckedDatabase(false)
				.query("ClosingRuns", new String[]{"CashboxName"}, "Status<>" + 5, null, "CashboxName", null, null);

			try
			{
				while(c.moveToNext())
				{
					String cashboxName = c.isNull(0) ? "" : c.getString(0);
					int length = cashboxName.length();

					int codePoint;
					// Keeps a name only if it has at least one non-whitespace code point, so ""
					// and "  " are dropped, while " A" is kept untrimmed.
					for(int i = 0; i < length; i += Character.charCount(codePoint))
					{
						codePoint = cashboxName.codePointAt(i);
						if(!Character.isWhitespace(codePoint))
						{
							cashBoxes.add(new Cashbox(cashboxName));
							break;
						}
					}
				}
			}
			catch(Throwable e)
			{
				if(c != null)
				{
					try
					{
						c.close();
					}
					catch(Throwable suppressed)
					{
						e.addSuppressed(suppressed);
					}
				}

				throw e;
			}

			c.close();
		}

		for(String defaultCashboxName : SettingKey.CASHBOX_NAME_LIST.getString().split("\n"))
		{
			// List entries are trimmed first, unlike names read from the database.
			defaultCashboxName = defaultCashboxName.trim();
			int length = defaultCashboxName.length();

			int codePoint;
			for(int i = 0; i < length; i += Character.charCount(codePoint))
			{
				codePoint = defaultCashboxName.codePointAt(i);
				if(!Character.isWhitespace(codePoint))
				{
					cashBoxes.add(new Cashbox(defaultCashboxName));
					break;
				}
			}
		}

		return new ArrayList(cashBoxes);
	}

	/**
	 * Without force, an already loaded cache is returned as a copy. The query runs outside the
	 * lock, so concurrent calls may both query and the later one's result replaces the cache.
	 */
	public static HashSet loadCashboxes(boolean force)
	{
		synchronized(Cashbox.lock)
		{
			if(Cashbox.loaded && !force)
			{
				return new HashSet(Cashbox.cache);
			}
		}



		HashSet cashBoxes = new HashSet();
		String current = SettingKey.CASHBOX_NAME.getString();
		cashBoxes.add(new Cashbox(current));
		// Per CashboxName group, SQLite picks a ReceiptOrigin when it is non-empty, otherwise the
		// cashbox name; receipts with status 5 are skipped and at most 50 names come from here.
		Cursor c = CashboxDbHelper.getCheckedDatabase(false).rawQuery("SELECT DISTINCT " + "CASE WHEN length(ReceiptOrigin)>0 THEN ReceiptOrigin ELSE CashboxName END" + " FROM Receipts " + "WHERE ReceiptStatusID<>" + 5 + " " + "GROUP BY CashboxName " + "LIMIT 50;", null);

		try
		{
			while(c.moveToNext())
			{
				String name = c.isNull(0) ? "" : c.getString(0);
				int i = name.length();

				int codePoint;
				for(int index = 0; index < i; index += Character.charCount(codePoint))
				{
					codePoint = name.codePointAt(index);
					if(!Character.isWhitespace(codePoint))
					{
						cashBoxes.add(new Cashbox(name));
						break;
					}
				}
			}
		}
		catch(Throwable e)
		{
			if(c != null)
			{
				try
				{
					c.close();
				}
				catch(Throwable suppressed)
				{
					e.addSuppressed(suppressed);
				}
			}

			throw e;
		}

		c.close();
		synchronized(Cashbox.lock)
		{
			// Clearing and refilling under the lock means no reader sees a half-built set.
			Cashbox.cache.clear();
			Cashbox.cache.addAll(cashBoxes);
			Cashbox.cache.addAll(loadCashboxNames(false));
			Cashbox.loaded = true;
			return new HashSet(Cashbox.cache);
		}
	}

	public static Cashbox findCurrentCashbox(HashSet cashboxes)
	{
		String name = SettingKey.CASHBOX_NAME.getString();

		for(Object item : cashboxes)
		{
			Cashbox cashBox = (Cashbox)item;
			// Matches by exact name; if nothing matches, a fresh instance is returned without
			// adding it to the set.
			if(cashBox.name.equals(name))
			{
				return cashBox;
			}
		}

		return new Cashbox(name);
	}

	public static void renameCashbox(String oldName, String newName)
	{
		// Flag 8 is Pattern.MULTILINE, so ^ and $ match at each line of a field, and quote makes
		// the old name literal: "A\nOld\nB" becomes "A\nNew\nB", while a line "Older" stays
		// unchanged.
		Pattern pattern = Pattern.compile("^" + Pattern.quote(oldName) + "$", 8);
		Iterator it = Product.getAll().iterator();

		while(it.hasNext())
		{
			Product product = (Product)it.next();
			product.setCashboxes(pattern.matcher(product.cashboxes).replaceAll(newName));
		}

		it = ProductGroup.getAll().iterator();

		while(it.hasNext())
		{
			ProductGroup group = (ProductGroup)it.next();
			group.setCashboxes(pattern.matcher(group.cashboxes).replaceAll(newName));
		}

		it = Customer.getAllCustomers().iterator();

		while(it.hasNext())
		{
			Customer customer = (Customer)it.next();
			customer.setCashboxes(pattern.matcher(customer.cashboxes).replaceAll(newName));
		}

		it = CustomerGroup.getAll(false).iterator();

		while(it.hasNext())
		{
			CustomerGroup group = (CustomerGroup)it.next();
			group.setCashboxes(pattern.matcher(group.cashboxes).replaceAll(newName));
		}

		it = User.listUsers(false).iterator();

		while(it.hasNext())
		{
			User user = (User)it.next();
			user.setCashboxes(pattern.matcher(user.cashboxes).replaceAll(newName));
		}

		it = UserGroup.getAll().iterator();

		while(it.hasNext())
		{
			UserGroup group = (UserGroup)it.next();
			group.setCashboxes(pattern.matcher(group.cashboxes).replaceAll(newName));
		}

		it = TimeRecordTask.getAll().iterator();

		while(it.hasNext())
		{
			TimeRecordTask record = (TimeRecordTask)it.next();
			record.setCashboxes(pattern.matcher(record.cashboxes).replaceAll(newName));
		}

		// Logs in again with the stored service account, passing no callback.
		connectWithServiceAccount(DbUtility.requireContext(), null);
	}

	/** The name to show: NONE shows as the localized "none". */
	public String getDisplayName()
	{
		return this == NONE ? DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_none) : this.name;
	}

	@Override
	public String getLabel()
	{
		return this.name;
	}

	/**
	 * Compares names only, matching hashCode below.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		else if(!(o instanceof Cashbox))
		{
			return false;
		}
		else
		{
			Cashbox cashBox = (Cashbox)o;
			return Objects.equals(this.name, cashBox.name);
		}
	}

	@Override
	public EntityType getKind()
	{
		return EntityType.CASHBOX;
	}

	@Override
	public long getId()
	{
		return this.hash;
	}

	@Override
	public String[] getValues()
	{
		return new String[]{this.name};
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(new Object[]{this.name});
	}

	/**
	 * Does nothing, so a Cashbox has no row to write when run as a pending task.
	 */
	@Override
	public void execute() {}

	@Override
	public String toString()
	{
		return Cashbox.class.getSimpleName() + " { id=" + this.hash + ", name=\'" + this.name + '\'' + " }";
	}
}
