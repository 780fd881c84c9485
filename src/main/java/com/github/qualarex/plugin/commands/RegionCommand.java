/*
 * Builds the /region command, also reachable as /rg and /regions, by registering every region
 * subcommand under it. Each subcommand is constructed here, so it obtains its API or selection
 * manager from its constructor when this collection is built. As a result, RegionAPIFactory and
 * SelectionManager must be usable before this constructor runs.
 */
package com.github.qualarex.plugin.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

public class RegionCommand extends AbstractCommandCollection {

    public RegionCommand() {
        super("region", "Manage regions");
        addAliases("rg", "regions");

        addSubCommand(new RegionPos1Command());
        addSubCommand(new RegionPos2Command());
        addSubCommand(new RegionDeselectCommand());
        addSubCommand(new RegionCreateCommand());
        addSubCommand(new RegionDeleteCommand());
        addSubCommand(new RegionInfoCommand());
        addSubCommand(new RegionListCommand());
        addSubCommand(new RegionHereCommand());
        addSubCommand(new RegionFlagCommand());
        addSubCommand(new RegionPriorityCommand());
        addSubCommand(new RegionMemberCommand());
        addSubCommand(new RegionMemberFlagCommand());
        addSubCommand(new RegionToggleMemberFlagsCommand());
    }
}
