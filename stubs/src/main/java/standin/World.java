// Stand-in host: the world side of the console (join, leave, blocks, mining, health, sounds, particles, peers) and the integrated server's tick.
package standin;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.*;
import standin.world.ServerLevel;

/**
 * Runs the console's world commands on the client thread and drives a minimal integrated server
 * from the client tick. tick() records the client thread, moves the local player from its keys,
 * copies it onto the server's host player, then ticks the server and after it the peers' voice
 * relay. join() wires client and server over one embedded channel and sends login, chunks,
 * position, health and the peers already present; leave() fires the disconnect events and clears
 * the client's world fields. command() runs a body on the client thread, waits ten seconds for it
 * to start and ten more (plus the mine seconds) for it to finish, and prints CommandError messages
 * as error lines.
 */
public final class World {
    private World() {}

    private static final double SPAWN_X = 0.5, SPAWN_Y = 64, SPAWN_Z = 0.5;
    private static volatile Thread clientThread;

    /** Attack held on a block by the {@code mine} command (client thread only). */
    private record Mining(class_2338 pos, class_2350 side, float perTick, CompletableFuture<Void> done) {}
    private static Mining mining;

    /** Thrown by a command for a console error line. */
    private static final class CommandError extends RuntimeException {
        CommandError(String msg) { super(msg, null, false, false); }
    }

    public static boolean onClientThread() { return Thread.currentThread() == clientThread; }

    // ---- tick (client thread) ----

    public static void tick(class_310 mc) {
        clientThread = Thread.currentThread();
        try {
            if (mc.field_1713 != null) mc.field_1713.method_3057();
            if (mining != null) tickMining(mc);
            class_1132 server = mc.singleplayerServer;
            class_746 player = mc.field_1724;
            if (server == null || player == null) return;
            tickLocalPlayer(mc, player);
            class_3222 host = server.host();
            if (host != null) mirror(player, host);
            server.tick();
            // peers' voice frames reach the server after its tick, as over a network, so the relay sees this tick's positions
            standin.world.PeerVoice.tick(server);
        } catch (Throwable t) {
            System.err.println("[standin] world tick failed");
            t.printStackTrace();
        }
    }

    /** The local player's own tick: movement keys, head and body follow the view, hurt time runs down. */
    private static void tickLocalPlayer(class_310 mc, class_746 p) {
        p.method_22862();
        p.field_6259 = p.field_6241;
        p.field_6220 = p.field_6283;
        p.field_6241 = p.field_6283 = p.method_36454();
        if (p.field_6235 > 0) p.field_6235--;
        if (p.method_29504()) return;
        class_315 o = mc.field_1690;
        boolean keys = mc.field_1755 == null;
        float fwd = keys ? (o.field_1894.method_1434() ? 1 : 0) - (o.field_1881.method_1434() ? 1 : 0) : 0;
        float strafe = keys ? (o.field_1913.method_1434() ? 1 : 0) - (o.field_1849.method_1434() ? 1 : 0) : 0;
        boolean sneak = keys && o.field_1832.method_1434();
        boolean sprint = keys && fwd > 0 && !sneak && (o.field_1867.method_1434() || p.method_5624());
        p.method_5660(sneak);
        p.method_5728(sprint);
        p.method_18380(sneak ? class_4050.field_18081 : class_4050.field_18076);
        double len = Math.sqrt(fwd * fwd + strafe * strafe);
        // Movement is a fixed step per tick with no gravity, collision, momentum or friction,
        // unlike vanilla player physics; walking forward moves 0.2158 blocks a tick and sprinting
        // about 0.2805, and dividing by len keeps diagonals at the same speed.
        double speed = len == 0 ? 0 : 0.2158 * (sprint ? 1.3 : sneak ? 0.3 : 1) / len;
        double yaw = Math.toRadians(p.method_36454());
        double dx = (strafe * Math.cos(yaw) - fwd * Math.sin(yaw)) * speed, dz = (fwd * Math.cos(yaw) + strafe * Math.sin(yaw)) * speed;
        p.method_5814(p.method_23317() + dx, p.method_23318(), p.method_23321() + dz);
        p.field_42108.method_48568((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4, 1), 0.4F);
    }

    /** The server player follows what the client says of the local player. */
    private static void mirror(class_746 p, class_3222 sp) {
        // The server player is set straight from the client entity each tick, where vanilla
        // updates it from the client's movement packets.
        sp.method_22862();
        sp.method_5814(p.method_23317(), p.method_23318(), p.method_23321());
        sp.method_36456(p.method_36454());
        sp.method_36457(p.method_36455());
        sp.field_6241 = p.field_6241;
        sp.field_6283 = p.field_6283;
        sp.method_18380(p.method_18376());
        sp.method_5728(p.method_5624());
        sp.method_5660(p.method_5715());
    }

    private static void tickMining(class_310 mc) {
        Mining m = mining;
        if (mc.field_1761 == null || mc.field_1687 == null) {
            mining = null;
            m.done().complete(null);
            return;
        }
        mc.field_1761.method_2902(m.pos(), m.side(), m.perTick());
        if (mc.field_1687.method_8320(m.pos()).method_26215()) {
            mining = null;
            m.done().complete(null);
        }
    }

    // ---- called by the client side ----

    /** The local player finished breaking a block: the server removes it and confirms to the client. */
    public static void playerBrokeBlock(class_2338 pos) {
        class_1132 server = class_310.method_1551().singleplayerServer;
        if (server == null || server.host() == null) return;
        class_2680 old = server.level().method_8320(pos);
        server.level().method_8652(pos, class_2248.air(), 3);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p != server.host()) p.field_13987.method_14364(new class_2673(2001, pos, class_2248.method_9507(old), false));
        }
        server.host().field_13987.method_14364(new class_2626(pos, class_2248.air()));
    }

    /** Plays a sound event through the client's sound manager. */
    public static void playSound(String id, class_3419 source, double x, double y, double z, float volume, float pitch) {
        class_310.method_1551().method_1483().method_4873(new class_1109(class_2960.method_60654(id), source, volume, pitch, class_5819.method_43047(), false, 0,
                class_1113.class_1114.field_5476, x, y, z, false));
    }

    // ---- console commands ----

    public static boolean command(String name, String[] args) {
        Supplier<CompletableFuture<Void>> body = switch (name) {
            case "join" -> done(World::join);
            case "leave" -> done(World::leave);
            case "move" -> done(() -> move(args));
            case "block" -> done(() -> block(args));
            case "mine" -> () -> mine(args);
            case "hurt" -> done(() -> hurt(args));
            case "respawn" -> done(World::respawn);
            case "sound" -> done(() -> sound(args));
            case "particle" -> done(() -> particle(args));
            case "peer" -> done(() -> peer(args));
            case "peer-move" -> done(() -> peerMove(args));
            case "peer-talk" -> done(() -> peerTalk(args));
            case "op" -> done(() -> op(args));
            case "inspect" -> done(() -> inspect(args));
            case "entities" -> done(World::entities);
            default -> null;
        };
        if (body == null) return false;
        try {
            CompletableFuture<CompletableFuture<Void>> started = new CompletableFuture<>();
            Runnable r = () -> {
                clientThread = Thread.currentThread();
                try {
                    started.complete(body.get());
                } catch (Throwable t) {
                    started.completeExceptionally(t);
                }
            };
            if (onClientThread()) r.run();
            else class_310.method_1551().execute(r);
            started.get(10, TimeUnit.SECONDS).get(10 + (name.equals("mine") ? (long) num(args, 3) : 0), TimeUnit.SECONDS);
        } catch (Throwable t) {
            Throwable c = t;
            while (c.getCause() != null && !(c instanceof CommandError)) c = c.getCause();
            if (c instanceof CommandError) Host.print("[error] " + c.getMessage());
            else {
                Host.print("[error] " + name + " failed: " + c);
                c.printStackTrace();
            }
        }
        return true;
    }

    private static Supplier<CompletableFuture<Void>> done(Runnable r) {
        return () -> {
            r.run();
            return CompletableFuture.completedFuture(null);
        };
    }

    private static double num(String[] args, int i) {
        if (i >= args.length) throw new CommandError("missing argument " + (i + 1));
        try {
            return Double.parseDouble(args[i]);
        } catch (NumberFormatException e) {
            throw new CommandError("not a number: " + args[i]);
        }
    }

    private static class_2338 pos(String[] args) { return class_2338.method_49637(num(args, 0), num(args, 1), num(args, 2)); }

    private static class_310 mc() { return class_310.method_1551(); }

    private static class_1132 server() {
        class_1132 s = mc().singleplayerServer;
        if (s == null || s.host() == null) throw new CommandError("not in a world");
        return s;
    }

    private static void join() {
        class_310 mc = mc();
        if (mc.singleplayerServer != null || mc.field_1687 != null) throw new CommandError("already in a world");
        class_1132 server = new class_1132(mc.field_1697.toPath());
        mc.singleplayerServer = server;
        ServerLifecycleEvents.SERVER_STARTING.fire(l -> l.onServerStarting(server));
        class_2535 conn = new class_2535(class_2598.field_11942);
        new EmbeddedChannel(conn);
        class_5455.class_6890 reg = class_7887.frozen();
        class_8675 cookie = new class_8675(mc.method_53462(), new class_7975(class_7965.field_41434, true, Duration.ZERO, null), reg,
                class_7701.field_40183, "vanilla", null, null, Map.of(), new class_338.class_9477(List.of(), List.of(), List.of()), false,
                Map.of(), class_9782.field_51977);
        class_634 listener = new class_634(mc, conn, cookie);
        conn.method_56330(class_9095.field_48173.method_61107(class_9129.method_56350(reg)), listener);
        mc.connection = listener;

        class_3222 host = new class_3222(server.level(), mc.method_53462());
        host.method_5808(SPAWN_X, SPAWN_Y, SPAWN_Z, 0F, 0F);
        class_3244 handler = new class_3244(server, conn, host);
        server.setHost(host);
        server.method_3760().method_14571().add(host);
        handler.method_14364(new class_2678(host.method_5628(), false, "minecraft:overworld", 0));
        ServerPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(handler, p -> ServerPlayNetworking.send(host, p), server));
        for (int x = -ServerLevel.RADIUS; x < ServerLevel.RADIUS; x++) {
            for (int z = -ServerLevel.RADIUS; z < ServerLevel.RADIUS; z++) handler.method_14364(chunk(server.level(), x, z));
        }
        handler.method_14364(new class_2708(SPAWN_X, SPAWN_Y, SPAWN_Z, 0F, 0F));
        handler.method_14364(new class_2749(host.method_6032(), 20, 5F));
        for (class_3222 p : server.method_3760().method_14571()) if (p != host) spawnFor(handler, p);
        ClientPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(listener, ClientPlayNetworking::send, mc));
        mc.method_1507(null);
    }

    private static class_2672 chunk(class_1937 level, int cx, int cz) {
        Map<class_2338, class_2680> blocks = new java.util.TreeMap<>(Comparator.comparingLong(class_2338::method_10063));
        level.blocks().forEach((pos, state) -> {
            if (pos.method_10263() >> 4 == cx && pos.method_10260() >> 4 == cz) blocks.put(pos, state);
        });
        return new class_2672(cx, cz, new java.util.LinkedHashMap<>(blocks));
    }

    /** Shows player {@code p} to the client of {@code to}: player info, then entity and data together. */
    private static void spawnFor(class_3244 to, class_3222 p) {
        to.method_14364(new class_2703(List.of(p.method_7334())));
        to.method_14364(new class_8042(List.of(new class_2604(p), new class_2739(p.method_5628(), p.method_5841().method_46357()))));
    }

    private static void leave() {
        class_310 mc = mc();
        class_1132 server = server();
        if (mining != null) {
            mining.done().complete(null);
            mining = null;
        }
        class_634 listener = mc.connection;
        ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(listener, mc));
        for (class_3222 p : server.method_3760().method_14571()) {
            ServerPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(p.field_13987, server));
        }
        mc.field_1687 = null;
        mc.field_1724 = null;
        mc.field_1761 = null;
        mc.connection = null;
        mc.singleplayerServer = null;
        mc.field_1713.method_3055();
        mc.method_1507(new class_442());
    }

    private static class_746 player() {
        class_746 p = mc().field_1724;
        if (p == null || mc().field_1687 == null) throw new CommandError("not in a world");
        return p;
    }

    private static void move(String[] args) {
        class_746 p = player();
        double x = num(args, 0), y = num(args, 1), z = num(args, 2);
        p.method_22862();
        p.method_5814(x, y, z);
        if (args.length >= 5) {
            p.method_36456((float) num(args, 3));
            p.method_36457(Math.max(-90F, Math.min(90F, (float) num(args, 4))));
        }
    }

    private static void block(String[] args) {
        class_1132 server = server();
        class_2338 pos = pos(args);
        if (args.length < 4) throw new CommandError("usage: block X Y Z ID");
        class_2680 state = class_2248.byName(args[3]);
        if (state == null) throw new CommandError("unknown block: " + args[3]);
        class_2680 old = server.level().method_8320(pos);
        if (old == state) return;
        if (state.method_26215()) server.method_3760().method_14581(new class_2673(2001, pos, class_2248.method_9507(old), false));
        server.level().method_8652(pos, state, 3);
        server.method_3760().method_14581(new class_2626(pos, state));
    }

    private static CompletableFuture<Void> mine(String[] args) {
        class_310 mc = mc();
        class_746 p = player();
        class_2338 pos = pos(args);
        double secs = num(args, 3);
        if (secs <= 0) throw new CommandError("SECONDS must be positive");
        if (mc.field_1687.method_8320(pos).method_26215()) throw new CommandError("no block at " + args[0] + " " + args[1] + " " + args[2]);
        if (mining != null) throw new CommandError("already mining");
        double dx = p.method_23317() - (pos.method_10263() + 0.5), dy = p.method_23320() - (pos.method_10264() + 0.5), dz = p.method_23321() - (pos.method_10260() + 0.5);
        // The face is chosen from the eye's offset to the block centre: the axis with the largest
        // magnitude wins, and the vertical axis wins ties. Vanilla takes the face from the
        // crosshair's hit result instead. For example, an eye 3 blocks out along +z and 1.12 above
        // the centre gives the +z face.
        class_2350 side = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? class_2350.field_11036 : class_2350.field_11033)
                : Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
        mc.field_1761.method_2910(pos, side);
        // Progress per tick is fixed from the requested seconds, not from the block's hardness and
        // the held tool as in vanilla: 2 seconds gives 1/40 = 0.025 per tick.
        mining = new Mining(pos, side, (float) (1.0 / (secs * 20)), new CompletableFuture<>());
        return mining.done();
    }

    private static void hurt(String[] args) {
        class_1132 server = server();
        class_3222 sp = server.host();
        float amount = (float) num(args, 0);
        if (sp.method_29504()) throw new CommandError("the player is dead");
        sp.method_6033(sp.method_6032() - amount);
        class_3244 c = sp.field_13987;
        c.method_14364(new class_2749(sp.method_6032(), 20, 5F));
        String sound = sp.method_29504() ? "minecraft:entity.player.death" : "minecraft:entity.player.hurt";
        c.method_14364(new class_2767(sound, class_3419.field_15248, sp.method_23317(), sp.method_23318(), sp.method_23321(), 1F, 1F, 0L));
        if (sp.method_29504()) c.method_14364(new class_5892(sp.method_5628(), sp.method_7334().getName() + " died"));
    }

    private static void respawn() {
        class_3222 sp = server().host();
        sp.method_6033(sp.method_6063());
        sp.method_5808(SPAWN_X, SPAWN_Y, SPAWN_Z, 0F, 0F);
        class_3244 c = sp.field_13987;
        c.method_14364(new class_2724("minecraft:overworld", 0));
        c.method_14364(new class_2708(SPAWN_X, SPAWN_Y, SPAWN_Z, 0F, 0F));
        c.method_14364(new class_2749(sp.method_6032(), 20, 5F));
    }

    private static void sound(String[] args) {
        class_3222 sp = server().host();
        if (args.length < 1) throw new CommandError("usage: sound ID");
        sp.field_13987.method_14364(new class_2767(args[0].contains(":") ? args[0] : "minecraft:" + args[0], class_3419.field_15250,
                sp.method_23317(), sp.method_23318(), sp.method_23321(), 1F, 1F, System.nanoTime()));
    }

    private static void particle(String[] args) {
        class_1132 server = server();
        if (args.length < 4) throw new CommandError("usage: particle ID X Y Z");
        class_2394 opts = class_2398.byName(args[0]);
        if (opts == null) throw new CommandError("unknown particle: " + args[0]);
        String[] xyz = {args[1], args[2], args[3]};
        server.method_3760().method_14581(new class_2675(opts, num(xyz, 0), num(xyz, 1), num(xyz, 2), 0F, 0F, 0F, 0F, 0));
    }

    private static void peer(String[] args) {
        class_1132 server = server();
        if (args.length < 4) throw new CommandError("usage: peer NAME X Y Z [DIMENSION]");
        String name = args[0];
        if (server.method_3760().method_14566(name) != null) throw new CommandError(name + " is already here");
        String[] xyz = {args[1], args[2], args[3]};
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // An optional fifth argument puts the peer in another dimension (e.g. the_nether), where the others don't see it.
        class_1937 level = args.length < 5 ? server.level()
                : new ServerLevel(server, class_5321.of(class_2960.method_60655("minecraft", "dimension"), class_2960.method_60654(args[4])));
        class_3222 sp = new class_3222(level, profile);
        sp.method_5808(num(xyz, 0), num(xyz, 1), num(xyz, 2), 0F, 0F);
        class_3244 handler = new class_3244(server, null, sp);
        server.method_3760().method_14571().add(sp);
        ServerPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(handler, p -> ServerPlayNetworking.send(sp, p), server));
        for (class_3222 other : server.method_3760().method_14571()) {
            if (other != sp && other.method_37908().method_27983().method_29177().equals(level.method_27983().method_29177())) spawnFor(other.field_13987, sp);
        }
    }

    private static void peerMove(String[] args) {
        class_1132 server = server();
        if (args.length < 4) throw new CommandError("usage: peer-move NAME X Y Z");
        class_3222 sp = server.method_3760().method_14566(args[0]);
        if (sp == null || sp == server.host()) throw new CommandError("no peer named " + args[0]);
        String[] xyz = {args[1], args[2], args[3]};
        double x = num(xyz, 0), y = num(xyz, 1), z = num(xyz, 2);
        float yaw = (float) Math.toDegrees(Math.atan2(-(x - sp.method_23317()), z - sp.method_23321()));
        sp.method_22862();
        sp.method_5814(x, y, z);
        if (x != sp.field_6014 || z != sp.field_5969) sp.method_36456(yaw);
        for (class_3222 other : server.method_3760().method_14571()) if (other != sp) other.field_13987.method_14364(new class_2777(sp));
    }

    /** peer-talk NAME FILE.wav [whisper|shout|global]: the peer's voice client speaks the WAV. */
    private static void peerTalk(String[] args) {
        class_1132 server = server();
        if (args.length < 2) throw new CommandError("usage: peer-talk NAME FILE.wav [whisper|shout|global]");
        class_3222 sp = server.method_3760().method_14566(args[0]);
        if (sp == null || sp == server.host()) throw new CommandError("no peer named " + args[0]);
        int flags = args.length < 3 ? 0 : switch (args[2]) {
            case "whisper" -> standin.world.PeerVoice.WHISPER;
            case "shout" -> standin.world.PeerVoice.SHOUT;
            case "global" -> standin.world.PeerVoice.GLOBAL;
            default -> throw new CommandError("unknown mode: " + args[2]);
        };
        java.nio.file.Path wav = mc().field_1697.toPath().resolve(args[1]);
        if (!java.nio.file.Files.isRegularFile(wav)) throw new CommandError("no file " + args[1]);
        try {
            standin.world.PeerVoice.talk(sp, wav, flags);
        } catch (java.io.IOException e) {
            throw new CommandError(e.getMessage());
        }
    }

    private static void op(String[] args) {
        if (args.length < 1) throw new CommandError("usage: op NAME");
        server().method_3760().method_14582(new GameProfile(null, args[0]));
    }

    private static void inspect(String[] args) {
        player();
        Host.print(mc().field_1687.method_8320(pos(args)).method_26204().name());
    }

    private static void entities() {
        player();
        List<class_1297> list = new ArrayList<>();
        mc().field_1687.method_18112().forEach(list::add);
        list.sort(Comparator.comparingInt(class_1297::method_5628));
        for (class_1297 e : list) {
            String name = e instanceof class_1657 pl ? pl.method_7334().getName() : e.typeName();
            Host.print(String.format(Locale.ROOT, "%d %s %.2f %.2f %.2f %.1f %.1f %s", e.method_5628(), name, e.method_23317(), e.method_23318(),
                    e.method_23321(), e.method_36454(), e.method_36455(), e.method_18376().id));
        }
    }
}
