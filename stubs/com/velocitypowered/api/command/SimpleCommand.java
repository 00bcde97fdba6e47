// Velocity API stand-in: called members only.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    record Invocation(CommandSource source, String[] arguments) {}
}
