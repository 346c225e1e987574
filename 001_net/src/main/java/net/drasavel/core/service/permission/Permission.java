/*
 * Parses a permission string such as "lobby:chat.color" into an optional server name and an array
 * of dot-separated segments. has() tests whether a requested segment array is covered, with "*"
 * matching any one segment, and a trailing "*" also covering any deeper levels. Equality and
 * hashing use the full original text, ignoring case, together with the server name, so
 * "Lobby:Chat" and "lobby:chat" are equal only when both parse to the same server name.
 */
package net.drasavel.core.service.permission;

import java.util.Objects;
import java.util.logging.Logger;

public class Permission
{

	private final String[] perm;
	private final String original;
	private final int id;
	private String serverName;
	private static final String ignore = "*";
	private static final Logger log = Logger.getLogger(Permission.class.getName());


	public Permission(String permission, final int id)
	{
		this.id = id;
		this.original = permission;


		// With a colon, the text before the first colon becomes serverName and only the second
		// piece is parsed: "lobby:chat.color" gives serverName "lobby" and segments
		// ["chat","color"]. Any piece after a second colon is ignored. Without a colon, serverName
		// stays null.
		final String[] data = permission.split(":");

		if (data.length > 1)
		{
			try
			{
				this.serverName = data[0];

			}
			catch (Exception e)
			{
				log.severe("Ошибка формата права '" + permission + "'.");
			}
			permission = data[1];
		}

		// String.split drops trailing empty strings, so "." or ".." yields an empty array, which
		// the length check rejects, while "a..b" keeps an empty middle segment, which the loop
		// below rejects.
		this.perm = permission.split("\\.");

		if (perm.length == 0)
		{
			throw new IllegalArgumentException("Право пустое.");
		}

		for (String region : perm)
		{
			if (region.isEmpty())
			{
				throw new IllegalArgumentException("У права '" + permission + "' есть пустое место между точками.");
			}
		}


	}

	public String getName()
	{
		return original;
	}


	public String[] getPermData()
	{
		return perm;
	}


	/**
	 * The own segments must not outnumber the requested ones, and a shorter pattern must end in
	 * "*". Example: ["chat","*"] against ["chat","color","red"] gives sizeT 2 < sizeC 3 with a
	 * trailing "*", then "chat" matches ignoring case and "*" matches "color", so the result is
	 * true. ["chat","color"] against ["chat"] is false at once.
	 */
	public boolean has(String[] check)
	{
		final int sizeT = perm.length;    // Длина нашего название прав.
		final int sizeC = check.length;    // Длина входного названия прав.

		if (sizeT > sizeC)
		{
			return false;
		}

		if (sizeT < sizeC && !perm[sizeT - 1].equals(ignore))
		{
			return false;
		}


		for (int i = 0; i < sizeT; i++)
		{
			if (perm[i].equals(ignore) || perm[i].equalsIgnoreCase(check[i]))
			{
				continue;
			}
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return original;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Permission that = (Permission) o;
		return original.equalsIgnoreCase(that.original) && Objects.equals(serverName, that.serverName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(ignoreCaseHash(original), serverName);
	}

	/**
	 * Folds each character through upper and then lower case, the same way equalsIgnoreCase
	 * compares characters, so objects that are equal ignoring case also get equal hashes.
	 */
	private static int ignoreCaseHash(String s)
	{
		int h = 0;
		for (int i = 0; i < s.length(); i++)
		{
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public int getId()
	{
		return id;
	}

	public String getServerName()
	{
		return serverName;
	}
}
