package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lookups come in nickname and account-id pairs. getDefaultSkin, getSkin and loadSkin are declared
 * never null; only loadSkinDb may return null. loadSkinMojang reports failure through
 * SkinException, including TooManyRequestSkinException.
 */
public interface SkinService {


    /**
     * Get default skin
     *
     * @return default skin
     */
    @NotNull
    Skin getDefaultSkin();

    /**
     * Get skin by nickname
     *
     * @param nickname required skin's nickname
     * @return skin
     */
    @NotNull
    Skin getSkin(String nickname);

    /**
     * Get skin by account id
     *
     * @param accountId required skin's account id
     * @return skin
     */
    @NotNull
    Skin getSkin(int accountId);

    /**
     * Load skin for account
     *
     * @param accountId account id for get skin
     * @return loaded skin
     */
    @NotNull
    Skin loadSkin(int accountId);

    /**
     * Remove skin cache for {@code nickname}
     *
     * @param nickname nickname for remove skin cache
     */
    void removeCache(String nickname);

    /**
     * Remove skin cache for {@code accountId}
     *
     * @param accountId account id for remove skin cache
     */
    void removeCache(int accountId);

    /**
     * Load skin of account {@code nickname}, if not found - return null
     *
     * @param nickname nickname for get skin data
     * @return skin or null
     */
    @Nullable
    Skin loadSkinDb(String nickname);

    /**
     * Load skin of account {@code nickname} from mojang
     *
     * @param nickname nickname for get skin data
     * @return skin or exception
     */
    @NotNull
    Skin loadSkinMojang(String nickname) throws SkinException;

}
