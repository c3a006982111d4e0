/*
 * An empty final class that declares no members and holds no state or behavior.
 */
package com.jallevia.app.x.base.player;

public final class PlayerPlaceholder {
}
