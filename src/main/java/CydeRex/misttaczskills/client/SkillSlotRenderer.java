/*
 * Draws a row of skill slots beside the vanilla hotbar after each GUI render, but only when the
 * player holds a main-hand item that reports at least one available skill slot. onRenderGui
 * gathers the slot count and the per-trigger skill lists from SkillManager and passes them to
 * renderSkillSlots, which lays out the slots and fills them in map iteration order. Each filled
 * slot gets an icon, from a texture or a coloured fallback square, and a cooldown overlay when the
 * weapon's "SkillCooldowns" tag holds an end time later than the current second. Shader colour and
 * blending are reset around every draw so item rendering does not tint the slots.
 */
package CydeRex.misttaczskills.client;

import CydeRex.misttaczskills.skill.SkillManager;
import CydeRex.misttaczskills.skill.SkillType;
import CydeRex.misttaczskills.skill.trigger.TriggerType;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handler on the Forge event bus for the client side only, so onRenderGui
 * runs once per completed GUI render.
 */
@Mod.EventBusSubscriber(modid = "misttaczskills", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public class SkillSlotRenderer {

    /**
     * Background for every slot; if drawing it throws, renderFallbackEmptySlot paints grey
     * rectangles instead.
     */
    private static final ResourceLocation EMPTY_SLOT_TEXTURE = ResourceLocation.fromNamespaceAndPath("misttaczskills", "textures/gui/empty_slot.png");
    private static final int SLOT_SIZE = 30; // 20x20の画像を1.5倍にスケーリング（30x30ピクセル）
    private static final int ICON_SIZE = 10;
    private static final int ICON_TEXTURE_SIZE = 20;
    /**
     * Used only in the layout width sum; the drawing loop hardcodes a 22-pixel step, which equals
     * SLOT_SIZE plus this value, so neighbouring slots overlap by 8 pixels.
     */
    private static final int SLOT_SPACING = -8; // スロット間の横間隔（ピクセル、マイナスで重ねる）

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        
        // Returns before any lookups when there is no local player or a screen is open, so the
        // slots are never drawn over menus.
        if (player == null || mc.f_91080_ != null) {
            return; // プレイヤーがいない、またはGUIが開いている場合はスキップ
        }

        ItemStack mainHandItem = player.m_21205_();
        
        // 何も持っていない場合は表示しない
        if (mainHandItem.m_41619_()) {
            return;
        }

        // 利用可能なスロット数を取得
        SkillManager skillManager = SkillManager.getInstance();
        // Zero or a negative count ends the method here, so renderSkillSlots always gets a
        // slotCount of at least one.
        int availableSlots = skillManager.getAvailableSkillSlots(mainHandItem);
        
        // スロット数が0の場合は表示しない
        if (availableSlots <= 0) {
            return;
        }

        // 設定されたスキルを取得
        Map<TriggerType, List<SkillManager.SkillConfig>> skills = skillManager.getWeaponSkills(mainHandItem);
        
        // スロットを表示
        renderSkillSlots(event.getGuiGraphics(), mc, availableSlots, skills, mainHandItem);
    }

    /**
     * Lays slots out left to right from a fixed origin right of the hotbar and draws background,
     * then icon, then cooldown for each; skills beyond slotCount are dropped and slots without a
     * skill stay empty.
     */
    private static void renderSkillSlots(GuiGraphics guiGraphics, Minecraft mc, int slotCount, 
                                        Map<TriggerType, List<SkillManager.SkillConfig>> skills, ItemStack weaponStack) {
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        
        // ホットバーの中心位置を計算（ホットバーは画面中央下部にある）
        int hotbarCenterX = screenWidth / 2;
        int hotbarWidth = 182; // バニラホットバーの幅
        
        // スロットを横に並べる（ホットバーの右側に配置して重なりを避ける）
        int hotbarRightEdge = hotbarCenterX + (hotbarWidth / 2);
        
        // スロット全体の幅: SLOT_SIZE * スロット数 + SLOT_SPACING * (スロット数 - 1)
        int totalWidth = slotCount * SLOT_SIZE + (slotCount - 1) * SLOT_SPACING;
        
        // Example with a 427-pixel-wide screen: the hotbar's right edge is 213 + 91 = 304, leaving
        // 123 pixels; three slots need 3*30 + 2*(-8) = 74.
        int availableWidthAfterHotbar = screenWidth - hotbarRightEdge;
        int startX;
        // Continuing the example, 74 <= 103, so startX = 309 and the slots start at x = 309, 331
        // and 353; otherwise the row starts 2 pixels from the hotbar and may run off screen.
        if (totalWidth <= availableWidthAfterHotbar - 20) { // 20ピクセルの余白を確保
            // ホットバーの右側に配置
            startX = hotbarRightEdge + 5;
        } else {
            // 余白が足りない場合はホットバーに寄せて配置
            startX = hotbarRightEdge + 2;
        }
        
        // ホットバーの上に配置（ホットバーの高さは約22ピクセル）
        int startY = screenHeight - 22 - 4; // ホットバーの上に4ピクセル余白

        // スキル設定をリスト化
        SkillManager.SkillConfig[] skillArray = new SkillManager.SkillConfig[slotCount];
        TriggerType[] triggerArray = new TriggerType[slotCount];
        int skillIndex = 0;
        // Flattens the map into parallel arrays so that skillArray[i] and triggerArray[i] always
        // describe the same slot; the order follows the map's entry iteration order.
        for (Map.Entry<TriggerType, List<SkillManager.SkillConfig>> entry : skills.entrySet()) {
            TriggerType triggerType = entry.getKey();
            for (SkillManager.SkillConfig skillConfig : entry.getValue()) {
                // Once slotCount skills are stored, the rest are skipped instead of overflowing
                // the arrays.
                if (skillIndex < slotCount) {
                    skillArray[skillIndex] = skillConfig;
                    triggerArray[skillIndex] = triggerType;
                    skillIndex++;
                }
            }
        }

        // 各スロットを描画（22ピクセル間隔）
        for (int i = 0; i < slotCount; i++) {
            // Slots step 22 pixels while each is 30 wide, so each later slot is drawn over the
            // right part of the one before.
            int x = startX + i * 22;
            int y = startY;

            // 色フィルターをリセット（アイテム描画の色が残らないように）
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // スロットの背景を描画
            renderSlotBackground(guiGraphics, x, y);

            // 色フィルターを再度リセット
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // スキルが設定されている場合
            if (skillArray[i] != null) {
                // アイコンを描画
                renderSkillIcon(guiGraphics, x, y, skillArray[i], triggerArray[i], weaponStack);
                
                // 色フィルターを再度リセット（アイコン描画後）
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
        }
    }

    /**
     * Draws the 30x30 slot texture between a pose push and pop, resetting colour and blend before
     * and after so the state the caller sees is unchanged.
     */
    private static void renderSlotBackground(GuiGraphics guiGraphics, int x, int y) {
        // アイテム描画の色フィルターをリセット
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        guiGraphics.m_280168_().m_85836_();
        
        // 画像をSLOT_SIZE x SLOT_SIZEで描画
        try {
            // Draws the full texture at SLOT_SIZE with texture width and height also SLOT_SIZE, so
            // the whole image maps one to one onto the 30x30 area.
            guiGraphics.m_280163_(EMPTY_SLOT_TEXTURE, x, y, 0.0F, 0.0F, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE);
        } catch (Exception e) {
            // 描画に失敗した場合は、デフォルトの背景を描画
            renderFallbackEmptySlot(guiGraphics, x, y);
        }
        
        guiGraphics.m_280168_().m_85849_();
        
        // 色を元に戻す（他のGUI要素に影響しないように）
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Fills the slot dark grey and then draws four 1-pixel grey strips along its top, left, right
     * and bottom edges.
     */
    private static void renderFallbackEmptySlot(GuiGraphics guiGraphics, int x, int y) {
        // 色フィルターをリセット（アイテム描画の色が残らないように）
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        // スロットの背景を描画
        guiGraphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF2C2C2C); // 濃いグレー
        // スロットの枠を描画
        int borderColor = 0xFF555555; // グレー
        guiGraphics.m_280509_(x, y, x + SLOT_SIZE, y + 1, borderColor); // 上
        guiGraphics.m_280509_(x, y, x + 1, y + SLOT_SIZE, borderColor); // 左
        guiGraphics.m_280509_(x + SLOT_SIZE - 1, y, x + SLOT_SIZE, y + SLOT_SIZE, borderColor); // 右
        guiGraphics.m_280509_(x, y + SLOT_SIZE - 1, x + SLOT_SIZE, y + SLOT_SIZE, borderColor); // 下
        
        // 色を元に戻す
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Centres a 10x10 icon in the 30x30 slot, an offset of 10 on each axis, and adds the cooldown
     * overlay only while the stored end time is later than the current whole second.
     */
    private static void renderSkillIcon(GuiGraphics guiGraphics, int x, int y, 
                                       SkillManager.SkillConfig skillConfig, TriggerType triggerType, ItemStack weaponStack) {
        // アイコンを描画（30x30ピクセルのスロットの中央に配置）
        int iconX = x + (SLOT_SIZE - ICON_SIZE) / 2;
        int iconY = y + (SLOT_SIZE - ICON_SIZE) / 2;
        
        // アイコンを描画（まず基本となるアイコンを描画）
        renderSkillTypeIcon(guiGraphics, iconX, iconY, skillConfig.skillType);
        
        // クールダウン中かチェック
        long currentTime = System.currentTimeMillis() / 1000;
        // Times are compared in whole seconds from System.currentTimeMillis()/1000, so the stored
        // end value must use the same unit.
        long cooldownEndTime = getCooldownEndTime(weaponStack, triggerType, skillConfig);
        
        // クールダウン中の場合、クールダウン表示を追加
        if (cooldownEndTime > currentTime) {
            renderCooldownOverlay(guiGraphics, x, y, weaponStack, triggerType, skillConfig, currentTime);
        }
    }

    /**
     * Loads the icon from textures/gui/skills/ plus the skill type's icon path and draws it with
     * nearest filtering so the half-size image stays sharp; any exception switches to
     * renderFallbackSkillIcon.
     */
    private static void renderSkillTypeIcon(GuiGraphics guiGraphics, int x, int y, SkillType skillType) {
        // アイコンのリソースパスを取得
        ResourceLocation iconTexture = ResourceLocation.fromNamespaceAndPath("misttaczskills", 
                "textures/gui/skills/" + skillType.getIconPath());
        
        try {
            guiGraphics.m_280168_().m_85836_();
            
            // テクスチャを設定
            RenderSystem.setShaderTexture(0, iconTexture);
            RenderSystem.texParameter(3553, 10241, 9728); // GL_TEXTURE_MIN_FILTER, GL_NEAREST
            RenderSystem.texParameter(3553, 10240, 9728); // GL_TEXTURE_MAG_FILTER, GL_NEAREST
            // Blending is off while the icon is drawn, so icon pixels overwrite the slot
            // background, and it is turned back on right after.
            RenderSystem.disableBlend();
            
            // 20x20の画像を10x10に縮小して描画
            // The pose is scaled by 0.5, so the whole texture is drawn at twice the screen position.
            float scale = (float) ICON_SIZE / ICON_TEXTURE_SIZE;
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
            // With scale 0.5 and x = 110, the texture is placed at 220 in scaled space, which
            // lands on screen at 110, and its 20-pixel size shows as 10 pixels.
            guiGraphics.m_280163_(iconTexture, (int) (x / scale), (int) (y / scale), 0.0F, 0.0F, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
            
            RenderSystem.enableBlend(); // ブレンドを再度有効化
            guiGraphics.m_280168_().m_85849_();
        } catch (Exception e) {
            // 描画に失敗した場合、色付きの四角形を描画
            renderFallbackSkillIcon(guiGraphics, x, y, skillType);
        }
    }

    /**
     * Draws a square tinted by skill type with a centred symbol, so a skill stays identifiable
     * when its texture cannot be drawn.
     */
    private static void renderFallbackSkillIcon(GuiGraphics guiGraphics, int x, int y, SkillType skillType) {
        // スキルタイプに応じた色を取得
        int color = getSkillTypeColor(skillType);
        
        // アイコン背景を描画
        guiGraphics.m_280509_(x, y, x + ICON_SIZE, y + ICON_SIZE, color);
        
        // スキルタイプの頭文字を描画
        String icon = getSkillTypeInitial(skillType);
        // Centres by the font's measured width of the symbol; a symbol wider than ICON_SIZE gets a
        // negative offset and spills left.
        int textX = x + (ICON_SIZE - Minecraft.m_91087_().f_91062_.m_92895_(icon)) / 2;
        int textY = y + 1;
        guiGraphics.m_280488_(Minecraft.m_91087_().f_91062_, icon, textX, textY, 0xFFFFFF);
    }

    /**
     * Each listed type has its own opaque ARGB colour; any other type falls back to grey.
     */
    private static int getSkillTypeColor(SkillType skillType) {
        // スキルタイプごとに色を定義
        switch (skillType) {
            case TEST_SKILL:
                return 0xFF4CAF50; // 緑
            case CHAIN_LIGHTNING:
                return 0xFF2196F3; // 青
            case REGENERATION_SKILL:
                return 0xFFE91E63; // ピンク
            case SPEED_SKILL:
                return 0xFFFF9800; // オレンジ
            case REFILL_SKILL:
                return 0xFF00BCD4; // 青緑
            default:
                return 0xFF9E9E9E; // グレー
        }
    }

    /**
     * Symbols shown in fallback icons; any type not listed shows "?".
     */
    private static String getSkillTypeInitial(SkillType skillType) {
        switch (skillType) {
            case TEST_SKILL:
                return "T";
            case CHAIN_LIGHTNING:
                return "⚡";
            case REGENERATION_SKILL:
                return "♥";
            case SPEED_SKILL:
                return "➤";
            case REFILL_SKILL:
                return "⟲";
            default:
                return "?";
        }
    }

    /**
     * Re-reads the end time and returns if it has passed, then darkens the icon area, draws a red
     * X over it and prints the remaining seconds at 0.7 scale near the top of the slot.
     */
    private static void renderCooldownOverlay(GuiGraphics guiGraphics, int x, int y, ItemStack weaponStack,
                                            TriggerType triggerType, SkillManager.SkillConfig skillConfig, long currentTime) {
        // クールダウン時間を取得
        long cooldownEndTime = getCooldownEndTime(weaponStack, triggerType, skillConfig);
        
        if (cooldownEndTime <= currentTime) {
            return; // クールダウン中でない場合は何も描画しない
        }
        
        // 残りのクールダウン時間を計算（秒）
        long remainingTime = cooldownEndTime - currentTime;
        
        // アイコンをグレーアウト（オーバーレイ）
        guiGraphics.m_280168_().m_85836_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
        // アイコンはスロットの中央に配置される（30x30のスロットの中央に10x10のアイコン）
        int iconX = x + (SLOT_SIZE - ICON_SIZE) / 2; // x + (30 - 10) / 2 = x + 10
        int iconY = y + (SLOT_SIZE - ICON_SIZE) / 2; // y + (30 - 10) / 2 = y + 10
        // The 0x80 alpha makes the black fill half transparent, so the icon still shows through.
        guiGraphics.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0x80000000); // 半透明の黒いオーバーレイ
        
        // アイコンの上に赤いバツ印を描画（左上から右下）
        for (int i = 0; i < ICON_SIZE; i++) {
            // Draws one 1x1 pixel per row along the main diagonal, from (iconX, iconY) to
            // (iconX+9, iconY+9).
            guiGraphics.m_280509_(iconX + i, iconY + i, iconX + i + 1, iconY + i + 1, 0xFFFF0000);
        }
        // 右上から左下
        for (int i = 0; i < ICON_SIZE; i++) {
            // Mirrors the diagonal: row 0 fills column 9 and row 9 fills column 0, crossing the
            // first line.
            guiGraphics.m_280509_(iconX + (ICON_SIZE - 1 - i), iconY + i, iconX + (ICON_SIZE - i), iconY + i + 1, 0xFFFF0000);
        }
        
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        guiGraphics.m_280168_().m_85849_();
        
        // 残り時間をスロットの中央上に表示（文字サイズを0.7倍に）
        String timeText = String.valueOf(remainingTime);
        guiGraphics.m_280168_().m_85836_();
        // 色フィルターをリセット
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
        // 文字を0.7倍にスケーリング
        guiGraphics.m_280168_().m_85841_(0.7f, 0.7f, 1.0f);
        
        // スケーリング後の座標を計算（中央上に配置）
        int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(timeText);
        // Centres the scaled text, then divides by 0.7 to undo the pose scale; with x = 100 and
        // width 6, (100 + (30 - 4.2)/2)/0.7 gives 161, which shows at about 112.7 on screen.
        int scaledTextX = (int)((x + (SLOT_SIZE - textWidth * 0.7f) / 2.0f) / 0.7f);
        int scaledTextY = (int)((y + 2) / 0.7f);
        guiGraphics.m_280488_(Minecraft.m_91087_().f_91062_, timeText, scaledTextX, scaledTextY, 0xFFFFFF);
        
        guiGraphics.m_280168_().m_85849_();
        
        // 色を元に戻す
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Builds the key as trigger name, skill type name, threshold and cooldown joined by "_", for
     * example "<trigger>_CHAIN_LIGHTNING_5_10", and reads that entry from the weapon's
     * "SkillCooldowns" compound.
     */
    private static long getCooldownEndTime(ItemStack weaponStack, TriggerType triggerType, SkillManager.SkillConfig skillConfig) {
        // クールダウンキーを生成
        String cooldownKey = triggerType.name() + "_" + skillConfig.skillType.name() + "_" + 
                skillConfig.threshold + "_" + skillConfig.cooldown;
        
        // NBTからクールダウン情報を取得
        if (!weaponStack.m_41782_()) {
            // A stack with no tag returns 0, which is never later than the current second, so no
            // overlay appears.
            return 0;
        }
        
        CompoundTag tag = weaponStack.m_41783_();
        // A null tag or a tag without "SkillCooldowns" also returns 0.
        if (tag == null || !tag.m_128441_("SkillCooldowns")) {
            return 0;
        }
        
        CompoundTag cooldowns = tag.m_128469_("SkillCooldowns");
        return cooldowns.m_128454_(cooldownKey);
    }
}
