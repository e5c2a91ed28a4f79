// Stand-in for the Paper server API: a position in a world.
package org.bukkit;

public record Location(World world) {}
