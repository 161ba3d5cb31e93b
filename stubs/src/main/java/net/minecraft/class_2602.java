// Stand-in for Minecraft 1.21.1's ClientGamePacketListener (class_2602): one handler per clientbound packet the stand-in carries.
package net.minecraft;

/**
 * Only these twenty handlers are declared; the game's listener has one for each clientbound play
 * packet.
 */
public interface class_2602 extends class_2547 {
    void handleLogin(class_2678 p);
    void handleMovePlayer(class_2708 p);
    void handleLevelChunkWithLight(class_2672 p);
    void handleBlockUpdate(class_2626 p);
    void handleChunkBlocksUpdate(class_2637 p);
    void handleExplosion(class_2664 p);
    void handleLevelEvent(class_2673 p);
    void handleParticleEvent(class_2675 p);
    void handleAddEntity(class_2604 p);
    void handleTeleportEntity(class_2777 p);
    void handleRemoveEntities(class_2716 p);
    void handleSetEntityData(class_2739 p);
    void handleSetHealth(class_2749 p);
    void handleSoundEvent(class_2767 p);
    void handlePlayerInfoUpdate(class_2703 p);
    void handlePlayerInfoRemove(class_7828 p);
    void handleRespawn(class_2724 p);
    void handlePlayerCombatKill(class_5892 p);
    void handleBundlePacket(class_8042 p);
    void handleCustomPayload(class_2658 p);
}
