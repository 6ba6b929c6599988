/* Stand-in for Bukkit's Command: what an executor is handed as the command that ran. */
package org.bukkit.command;

public abstract class Command {
}
