// Stand-in for Minecraft 1.21.1's ClientPacketListener (class_634): applies clientbound packets to the client level and player.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import standin.World;

/**
 * One level, made at login, serves the whole connection, and remote players are spawned only from
 * profiles that player-info updates put in the map.
 */
public class class_634 implements class_2602 {
    private final class_310 minecraft;
    private final class_2535 connection;
    private final class_8675 cookie;
    private final Map<UUID, GameProfile> playerInfo = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private class_638 level;

    public class_634(class_310 minecraft, class_2535 connection, class_8675 cookie) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.cookie = cookie;
    }

    public class_5455.class_6890 method_29091() { return cookie.receivedRegistries(); }

    @Override
    public void handleLogin(class_2678 p) {
        level = new class_638(this);
        class_746 player = new class_746(level, cookie.localGameProfile());
        player.method_5838(p.playerId());
        level.addEntity(player);
        minecraft.field_1687 = level;
        minecraft.field_1724 = player;
        minecraft.field_1761 = new class_636(minecraft, this);
        minecraft.method_1507(null);
    }

    @Override
    public void handleMovePlayer(class_2708 p) {
        minecraft.field_1724.method_5808(p.x(), p.y(), p.z(), p.yRot(), p.xRot());
    }

    @Override
    public void handleLevelChunkWithLight(class_2672 p) {
        level.method_2935().load(p.x(), p.z());
        level.blocks().keySet().removeIf(pos -> pos.method_10263() >> 4 == p.x() && pos.method_10260() >> 4 == p.z());
        level.blocks().putAll(p.blocks());
    }

    @Override public void handleBlockUpdate(class_2626 p) { level.method_8652(p.pos(), p.state(), 19); }

    @Override public void handleChunkBlocksUpdate(class_2637 p) { p.method_30621((pos, state) -> level.method_8652(pos, state, 19)); }

    @Override
    public void handleExplosion(class_2664 p) {
        // Unlike the game, the packet's knockback is not added to the player's motion, and the
        // sound pitch has no random spread.
        for (class_2338 pos : p.toBlow()) level.method_8652(pos, class_2248.air(), 3);
        minecraft.field_1713.createParticle(class_2398.byName("explosion"), p.x(), p.y(), p.z(), 1, 0, 0);
        World.playSound("minecraft:entity.generic.explode", class_3419.field_15245, p.x(), p.y(), p.z(), 4F, 0.7F);
    }

    @Override
    public void handleLevelEvent(class_2673 p) {
        if (p.type() != 2001) return; // only "block destroyed" is shown
        class_2680 state = class_2248.method_9531(p.data());
        if (state.method_26215()) return;
        class_2338 pos = p.pos();
        minecraft.field_1713.destroy(pos, state);
        World.playSound(state.method_26204().breakSound(), class_3419.field_15245, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5, 1F, 0.8F);
    }

    @Override
    public void handleParticleEvent(class_2675 p) {
        if (p.count() == 0) {
            minecraft.field_1713.createParticle(p.options(), p.x(), p.y(), p.z(), p.maxSpeed() * p.xDist(), p.maxSpeed() * p.yDist(),
                    p.maxSpeed() * p.zDist());
            return;
        }
        for (int i = 0; i < p.count(); i++) {
            minecraft.field_1713.createParticle(p.options(), p.x() + random.nextGaussian() * p.xDist(), p.y() + random.nextGaussian() * p.yDist(),
                    p.z() + random.nextGaussian() * p.zDist(), random.nextGaussian() * p.maxSpeed(), random.nextGaussian() * p.maxSpeed(),
                    random.nextGaussian() * p.maxSpeed());
        }
    }

    @Override
    public void handleAddEntity(class_2604 p) {
        if (!p.type().equals("minecraft:player")) return; // the stand-in only spawns players
        GameProfile profile = playerInfo.get(p.uuid());
        if (profile == null) return; // as in the game: no player info, no player
        class_742 e = new class_742(level, profile) {};
        e.method_5838(p.id());
        e.method_5808(p.x(), p.y(), p.z(), p.yRot(), p.xRot());
        e.field_6241 = e.field_6259 = p.yHeadRot();
        e.field_6283 = e.field_6220 = p.yRot();
        level.addEntity(e);
    }

    @Override
    public void handleTeleportEntity(class_2777 p) {
        class_1297 e = level.method_8469(p.id());
        if (e == null) return;
        // The entity is moved at once, unlike the game, which interpolates a remote entity to the
        // new position over a few ticks.
        e.method_22862();
        e.method_5814(p.x(), p.y(), p.z());
        e.method_36456(p.yRot());
        e.method_36457(p.xRot());
        if (e instanceof class_1309 le) {
            le.field_6259 = le.field_6241;
            le.field_6220 = le.field_6283;
            le.field_6241 = le.field_6283 = p.yRot();
        }
    }

    @Override public void handleRemoveEntities(class_2716 p) { p.ids().forEach(id -> level.method_2945(id, class_1297.class_5529.field_26999)); }

    @Override
    public void handleSetEntityData(class_2739 p) {
        class_1297 e = level.method_8469(p.id());
        if (e != null) e.method_5841().method_12779(p.packedItems());
    }

    @Override
    public void handleSetHealth(class_2749 p) {
        class_746 player = minecraft.field_1724;
        if (p.health() < player.method_6032()) player.field_6235 = 10; // hurt animation
        player.method_6033(p.health());
        if (player.method_29504()) player.method_18380(class_4050.field_18082);
    }

    @Override
    public void handleSoundEvent(class_2767 p) {
        World.playSound(p.sound(), p.source(), p.x(), p.y(), p.z(), p.volume(), p.pitch());
    }

    @Override public void handlePlayerInfoUpdate(class_2703 p) { p.entries().forEach(g -> playerInfo.put(g.getId(), g)); }

    @Override public void handlePlayerInfoRemove(class_7828 p) { p.profileIds().forEach(playerInfo::remove); }

    @Override
    public void handleRespawn(class_2724 p) {
        class_746 old = minecraft.field_1724;
        // The packet's contents are ignored and the same level is kept, unlike the game, which can
        // switch dimension and level on respawn.
        class_746 player = new class_746(level, cookie.localGameProfile());
        player.method_5838(old.method_5628());
        level.addEntity(player);
        minecraft.field_1724 = player;
    }

    @Override
    public void handlePlayerCombatKill(class_5892 p) {
        // The game shows the death screen here or respawns at once; this stub only sets the
        // player's health to zero.
        if (minecraft.field_1724 != null && p.playerId() == minecraft.field_1724.method_5628()) minecraft.field_1724.method_6033(0F);
    }

    @Override
    public void handleBundlePacket(class_8042 p) {
        for (Iterator<class_2596<? super class_2602>> it = p.method_48324().iterator(); it.hasNext(); ) it.next().method_11054(this);
    }

    @Override public void handleCustomPayload(class_2658 p) { ClientPlayNetworking.Impl.receive(p.payload()); }
}
