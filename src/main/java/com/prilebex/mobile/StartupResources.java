/*
 * Installs a fixed list of bundled files into the app's external storage under .ConquerOnline,
 * replacing a live copy only when its SHA-256 digest differs from the bundled one. apply gives
 * refresh a Source that reads app assets and a Mover that renames files. refresh first hashes
 * every bundled and live file and records the pre-install digests once per bundle in a backup
 * inventory. It then keeps verified backups of those originals, stages both the current and the
 * new bytes, and renames the new bytes into place, moving already installed files back from their
 * staged snapshots if any install step fails. Every path refresh touches is resolved through
 * child, which keeps it inside its parent directory, and every stream is read through transfer or
 * read, which cap each resource at LIMIT bytes.
 */
package com.prilebex.mobile;

import android.app.Activity;
import android.content.res.AssetManager;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/**
 * Keeps no fields of its own state: refresh holds each run's state in local arrays indexed like
 * NAMES. Two runs are serialized only when both go through apply, which is synchronized on the
 * class.
 */
public final class StartupResources {
  /**
   * open must return a fresh stream on every call, because refresh opens each name more than once:
   * to hash it, to stage it, and to back it up when it is the recorded original. transfer closes
   * the stream it is given.
   */
  interface Source {
    InputStream open(String name) throws Exception;
  }

  /**
   * Must replace an existing target, because rollback moves a snapshot back over a file that was
   * already installed; apply implements it with Os.rename.
   */
  interface Mover {
    void move(File source, File target) throws Exception;
  }

  /**
   * Per-resource byte cap of 8 × 1024 × 1024 = 8388608, enforced by both transfer and read. A
   * resource of exactly LIMIT bytes is accepted, and one more byte fails.
   */
  static final int LIMIT = 8388608;
  /**
   * Relative paths that serve both as asset names under ConquerRes/ and as paths under the live
   * directory. Index order is part of the stored format: the inventory holds one line per entry in
   * this order and the manifest digest is fed in this order, so adding, removing or reordering
   * entries yields a different backup directory. Some entries differ only in letter case, such as
   * ini/Shop.dat and ini/shop.dat; when the exact spelling is missing, child maps a name to a case
   * variant already stored on disk.
   */
  static final String[] NAMES = {
    "ini/trainingvitality.ini", "ini/luacfg/trainvitalitycfg.dat",
    "ini/luacfg/newfuncopen.dat", "ini/luacfg/flowerrankinglistmain.dat",
    "ini/luacfg/newmenu.dat", "ini/subprofessioninfo.ini",
    "ani/control.ani", "ani/control_ar.ani", "ani/control_sp.ani",
    "data/prilebex-ui/wrangler.png", "ini/statuseffect.ini",
    "ini/luacfg/profile.dat", "ini_ar/luacfg/profile.dat", "ini_sp/luacfg/profile.dat",
    "ani/interface.ani", "ini/gui/3404.ini", "data/prilebex-ui/assassin-title.png",
    "fgui/ui_dengru.fui", "video/assassin-login-windwalker.mp4",
    "ini/itemtype/itemtype11.ini", "ini/itemtype/itemtype12.ini",
    "ini/itemtype/itemtype13.ini", "ini/itemtype/itemtype14.ini",
    "ini/itemtype/itemtype15.ini", "ini/itemtype/itemtype20.ini",
    "ini/itemtype/itemtype49.ini", "ini/itemtype/itemtype50.ini",
    "ini/itemtype/itemtype51.ini", "ini/itemtype/itemtype60.ini",
    "ini/itemtype/itemtype61.ini", "ini/itemtype/itemtype90.ini",
    "ini/luacfg/cqm_createrole.dat", "ini/spirit_rate.dat", "fgui/interface.fui",
    "fgui/ui_duanzao.fui", "ini/cn_res.ini", "ini/synmembertitle.ini",
    "ini/luacfg/faction_power.dat", "fgui/ui_bangpai.fui", "ani/common.ani",
    "data/prilebex-ui/assassin-loading.png", "ini/luacfg/faction_activity.dat",
    "ini/musicregion.ini", "map/scene/wall25.scene", "sound/bigmap.ogg",
    "sound/centralplains.ogg", "sound/deadorhealth.ogg", "sound/desert.ogg",
    "sound/jianan.ogg", "sound/land-loop.ogg", "sound/mountain.ogg",
    "sound/music.ogg", "sound/music02.ogg", "sound/music03.ogg",
    "sound/music04.ogg", "sound/music07.ogg", "sound/shore.ogg",
    "sound/snow.ogg", "sound/task01.ogg", "ini/activity.ini",
    "ini/questinfo.ini", "ini_ar/activity.ini", "ini_ar/questinfo.ini",
    "ini_sp/activity.ini", "ini_sp/questinfo.ini",
    "data/interface/jiugong/bg/tipbg1.mjp", "data/interface/jiugong/bg/tipbg2.mjp",
    "data/interface/jiugong/bg/tipbg3.mjp", "data/interface/jiugong/bg/tipbg4.mjp",
    "data/interface/jiugong/bg/tipbg5.mjp", "data/interface/jiugong/bg/tipbg6.mjp",
    "data/interface/jiugong/bg/tipbg8.mjp", "data/interface/jiugong/btn/closebtnclick.mjp",
    "data/interface/jiugong/btn/closebtnnormal.mjp",
    "data/interface/jiugong/btn/closebtnunclick.mjp",
    "data/interface/jiugong/button/unsecondbtnclick.pvr",
    "data/interface/jiugong/button/unsecondbtnemboss.pvr",
    "data/interface/jiugong/button/unsecondbtnnormal.pvr",
    "ini/gui/338.ini", "ini/gui/340.ini", "ini/gui/341.ini", "ini/gui/342.ini",
    "ini/gui/535.ini", "ini/gui/536.ini", "data/prilebex-ui/vip-desktop.png",
    "ini/gui/534.ini", "c3/prilebex-epic-display/c3/mesh/004114260.c3",
    "c3/prilebex-epic-display/c3/mesh/004134260.c3",
    "c3/prilebex-epic-display/c3/texture/004163300.dds",
    "c3/prilebex-epic-display/c3/texture/004177300.dds",
    "ini/npcx.ini", "ini_ar/npc.ini", "ini_ar/npcx.ini",
    "ini_sp/npc.ini", "ini_sp/npcx.ini",
    "c3/prilebex-taoist-motion/c3/0004/410/190.c3",
    "c3/prilebex-taoist-motion/c3/0004/619/100.c3",
    "c3/prilebex-taoist-motion/c3/0004/619/101.c3",
    "ani/fg2scene02.ani", "ani/fgrotto2.ani",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt03.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt05.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt17.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt18.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt19.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt20.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt21.dds",
    "data/prilebex-world/fg2/map/mapobj/iceland/icecrypt/icecrypt22.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic000.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic001.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic002.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic003.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic004.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic005.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic006.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic007.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic008.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic009.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic011.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic012.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic013.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic014.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic015.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic016.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic017.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic018.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic019.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic020.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic021.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic022.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic023.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic024.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic025.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic026.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic027.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic028.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic029.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic030.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic031.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic032.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic033.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic034.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic035.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic036.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic037.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic038.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic039.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic044.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic045.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic046.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic047.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic053.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic054.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic055.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic060.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic061.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic062.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic063.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic064.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic067.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic068.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic069.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic070.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic071.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic072.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic073.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic074.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic075.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic076.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic077.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic080.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic081.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic082.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic083.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic084.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic085.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic088.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic089.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic090.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic091.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic092.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic093.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic094.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic095.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic096.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic097.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic098.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic099.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic100.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic102.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic103.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic104.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic105.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic106.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic107.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic108.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic109.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic110.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic111.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic114.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic115.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic116.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic134.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/element/01/pic135.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic006.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic007.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic015.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic016.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic017.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic028.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic029.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic030.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic031.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic039.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic040.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic041.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic042.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic051.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic052.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic053.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic054.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic055.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic059.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic060.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic061.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic062.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic063.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic064.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic065.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic066.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic067.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic070.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic071.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic075.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic076.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic077.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic081.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic082.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic083.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic084.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic085.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic086.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic087.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic090.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic091.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic093.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic094.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic095.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic098.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic099.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic102.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic103.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic104.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic105.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic106.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic107.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic108.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic109.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic110.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic111.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic112.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic113.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic115.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic117.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic118.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic119.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic120.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic121.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic122.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic123.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic124.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic125.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic126.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic127.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic128.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic129.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic130.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic131.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic132.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic133.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic134.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic135.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic136.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic137.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic138.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic139.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic141.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic142.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic143.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic144.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic145.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic146.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic147.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic148.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic149.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic150.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic151.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic152.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic153.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic154.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic155.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic157.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic159.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic160.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic161.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic162.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic163.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic164.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic166.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic167.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic168.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic169.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic170.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic171.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic172.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic173.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic174.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic175.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic177.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic178.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic179.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic181.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic182.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic183.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic184.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic185.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic186.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic187.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic188.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic189.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic192.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic193.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic196.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic197.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic200.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic201.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic202.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic203.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic205.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic206.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic207.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic208.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic210.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic211.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic212.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic213.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic214.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic218.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic222.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic223.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic224.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic225.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic226.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic227.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic229.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic230.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic231.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic232.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic233.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic234.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic235.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic236.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic237.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic238.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic239.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic242.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic243.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic244.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic245.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic246.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic247.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic248.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic249.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic250.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic251.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic253.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic255.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic256.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic257.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic260.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic261.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic262.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic263.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic266.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic267.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic268.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic269.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic270.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic271.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic272.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic274.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic275.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic277.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic280.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic281.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic284.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic285.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic286.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic290.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic291.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic292.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic293.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic294.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic296.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic297.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic298.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic299.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic301.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic303.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic304.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic308.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic316.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic320.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic321.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic322.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic323.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic325.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic327.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic328.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic344.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic345.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic351.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/01/pic352.dds",
    "data/prilebex-world/fg2/map/puzzle/icecrypt/link/02/pic017.dds",
    "ini/gamemap.dat", "ini/monster.dat", "ini_ar/monster.dat", "ini_sp/monster.dat",
    "map/map/icecrypt-lev2.7z", "map/map/icecrypt-lev2.dmap",
    "map/map/icecrypt-lev2.otherdata", "map/puzzle/icecrypt-lev2.pul",
    "ani/itemminicon.ani", "ani/mapitemicon.ani",
    "data/prilebex-ui/final-justice.dds", "data/prilebex-ui/vip-localized-ar.png",
    "data/prilebex-ui/vip-localized-en.png", "data/prilebex-ui/vip-localized-es.png",
    "ini/Shop.dat", "ini/itemminicon_trans.dat", "ini/itemtype/itemtype300.ini",
    "ini/itemtype/itemtype72.ini", "ini/mapitemicon_trans.dat",
    "ini/shop.dat", "ini/shop_nontrade.dat", "ini/viptrans.ini",
    "ini_ar/Shop.dat", "ini_ar/cn_res.ini", "ini_ar/itemminicon_trans.dat",
    "ini_ar/itemtype/itemtype300.ini", "ini_ar/itemtype/itemtype72.ini",
    "ini_ar/luacfg/server_key.dat", "ini_ar/mapitemicon_trans.dat",
    "ini_ar/shop.dat", "ini_ar/shop_nontrade.dat",
    "ini_sp/Shop.dat", "ini_sp/cn_res.ini", "ini_sp/itemminicon_trans.dat",
    "ini_sp/itemtype/itemtype300.ini", "ini_sp/itemtype/itemtype72.ini",
    "ini_sp/luacfg/server_key.dat", "ini_sp/mapitemicon_trans.dat",
    "ini_sp/shop.dat", "ini_sp/shop_nontrade.dat",
    "c3/effect/skill/evendancehit/1.c3", "c3/effect/skill/evendancehit/2.c3",
    "c3/effect/skill/evendancehit/3.c3", "c3/effect/skill/evendancehit/4.c3",
    "c3/effect/skill/evendancehit/5.c3", "c3/effect/skill/evendancehit/6.c3",
    "c3/effect/skill/ninjapassive/2.pvr", "c3/effect/skill/rzskillcoat1/1.c3",
    "c3/effect/skill/rzskillcoat1/1.pvr", "c3/effect/skill/rzskillcoat1/10.c3",
    "c3/effect/skill/rzskillcoat1/10.pvr", "c3/effect/skill/rzskillcoat1/11.c3",
    "c3/effect/skill/rzskillcoat1/11.pvr", "c3/effect/skill/rzskillcoat1/12.c3",
    "c3/effect/skill/rzskillcoat1/12.pvr", "c3/effect/skill/rzskillcoat1/13.c3",
    "c3/effect/skill/rzskillcoat1/13.pvr", "c3/effect/skill/rzskillcoat1/14.c3",
    "c3/effect/skill/rzskillcoat1/14.pvr", "c3/effect/skill/rzskillcoat1/2.c3",
    "c3/effect/skill/rzskillcoat1/2.pvr", "c3/effect/skill/rzskillcoat1/3.c3",
    "c3/effect/skill/rzskillcoat1/3.pvr", "c3/effect/skill/rzskillcoat1/4.c3",
    "c3/effect/skill/rzskillcoat1/4.pvr", "c3/effect/skill/rzskillcoat1/5.c3",
    "c3/effect/skill/rzskillcoat1/5.pvr", "c3/effect/skill/rzskillcoat1/6.c3",
    "c3/effect/skill/rzskillcoat1/6.pvr", "c3/effect/skill/rzskillcoat1/7.c3",
    "c3/effect/skill/rzskillcoat1/7.pvr", "c3/effect/skill/rzskillcoat1/8.c3",
    "c3/effect/skill/rzskillcoat1/8.pvr", "c3/effect/skill/rzskillcoat1/9.c3",
    "c3/effect/skill/rzskillcoat1/9.pvr", "c3/effect/skill/supertwokgethit/1.c3",
    "c3/effect/skill/supertwokgethit/1.dds", "c3/effect/skill/supertwokgethit/2.c3",
    "c3/effect/skill/supertwokgethit/2.dds", "c3/effect/skill/supertwokgethit/3.c3",
    "c3/effect/skill/supertwokgethit/3.dds", "c3/effect/skill/supertwokgethit/4.c3",
    "c3/effect/skill/supertwokgethit/4.dds", "c3/effect/skill/supertwokgethit/5.c3",
    "c3/effect/skill/supertwokgethit/5.dds", "c3/effect/skill/supertwokgethit/6.c3",
    "c3/effect/skill/supertwokgethit/6.dds", "c3/effect/skill/swordcaromaccept/1.c3",
    "c3/effect/skill/swordcaromaccept/1.dds", "c3/effect/skill/swordcaromaccept/2.c3",
    "c3/effect/skill/swordcaromaccept/2.dds", "c3/effect/skill/swordcaromaccept/3.c3",
    "c3/effect/skill/swordcaromaccept/3.dds", "c3/effect/skill/swordcaromaccept/4.c3",
    "c3/effect/skill/swordcaromaccept/4.dds", "c3/effect/skill/swordcaromaccept/5.c3",
    "c3/effect/skill/swordcaromaccept/5.dds", "c3/effect/skill/swordcaromaccept/6.c3",
    "c3/effect/skill/swordcaromaccept/6.dds", "c3/effect/skill/swordcaromaccept/7.c3",
    "c3/effect/skill/swordcaromaccept/7.dds",
    "ini/gameannounce.ini", "ini/gameannounce_new.ini", "ini/gamesocial.ini", "ini/gui/646.ini",
    "ini_ar/gameannounce.ini", "ini_ar/gameannounce_new.ini", "ini_ar/gamesocial.ini", "ini_ar/gui/646.ini",
    "ini_sp/gameannounce.ini", "ini_sp/gameannounce_new.ini", "ini_sp/gamesocial.ini", "ini_sp/gui/646.ini"
  };

  /**
   * Serializing on the class keeps two runs from sharing the staging directory and the backup
   * inventory at once. Any failure, checked or not, reaches the caller as one unchecked
   * IllegalStateException that carries the cause.
   */
  public static synchronized void apply(Activity activity) {
    try {
      AssetManager assets = activity.getAssets();
      // getExternalFilesDir returns null when shared storage is not available; checking here turns
      // that into a clear error instead of a failure inside child.
      File storage = activity.getExternalFilesDir(null);
      if (storage == null) throw new IOException("Game storage unavailable");
      refresh(storage, new Source() {
        @Override
        public InputStream open(String name) throws Exception {
          // AssetManager.open returns a new stream on each call, which meets the Source contract
          // that refresh relies on when it opens the same name several times.
          return assets.open("ConquerRes/" + name);
        }
      }, new Mover() {
        @Override
        public void move(File source, File target) throws Exception {
          // Os.rename throws ErrnoException when it fails, which refresh treats like any other
          // install error and answers with a rollback.
          Os.rename(source.getPath(), target.getPath());
        }
      });
    } catch (Exception error) {
      // The wrapper keeps the original exception, including any rollback failures suppressed on
      // it, as the cause.
      throw new IllegalStateException("Unable to prepare game resources", error);
    }
  }

  /**
   * Resolves name under parent and returns a canonical File strictly inside it. Canonicalizing
   * first collapses .. segments and symlinks, so a name like ../x resolves outside and is
   * rejected. Appending the separator to the parent path stops a sibling such as storage2 from
   * passing a prefix test meant for storage, and it also rejects the parent itself.
   */
  static File child(File parent, String name) throws Exception {
    File result = new File(parent, name).getCanonicalFile();
    if (!result.getPath().startsWith(parent.getCanonicalPath() + File.separator)) {
      throw new IOException("Resource path escapes game storage");
    }
    // The case-alias lookup can pick a different directory entry, which could itself be a symlink,
    // so the chosen spelling is canonicalized and checked against the parent a second time.
    File spelled = existingSpelling(result).getCanonicalFile();
    if (!spelled.getPath().startsWith(parent.getCanonicalPath() + File.separator)) {
      throw new IOException("Resource alias escapes game storage");
    }
    return spelled;
  }

  // For an existing file, returns the spelling actually stored in its
  // directory when that differs only by letter case.
  static File existingSpelling(File file) throws IOException {
    // A missing file keeps the requested spelling, so a file about to be created is named exactly
    // as in NAMES.
    if (!file.exists()) return file;
    // list returns null when the directory cannot be read; this is treated as an error rather than
    // as an empty directory.
    String[] children = file.getParentFile().list();
    if (children == null) throw new IOException("Cannot inspect resource directory");
    // An exact match wins even when other entries differ only in case, so on a case-sensitive
    // filesystem both spellings can coexist and each resolves to itself.
    for (String child : children) if (child.equals(file.getName())) return file;
    String alias = null;
    // With a single case-insensitive match, its stored spelling is used: for example, a request
    // for Shop.dat resolves to shop.dat when only that entry is listed. Two matches cannot be told
    // apart, so the call fails rather than pick one. With no match, the file comes back unchanged.
    for (String child : children) {
      if (child.equalsIgnoreCase(file.getName())) {
        if (alias != null) throw new IOException("Ambiguous resource alias");
        alias = child;
      }
    }
    return alias == null ? file : new File(file.getParentFile(), alias);
  }

  static void parents(File file) throws Exception {
    // getParentFile is null only for a bare name; every caller here passes a path built by child,
    // which always lies below a parent.
    File parent = file.getParentFile();
    // An existing directory is accepted without calling mkdirs, because mkdirs returns false when
    // the directory already exists.
    if (!parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create resource directory");
    }
  }

  /**
   * Does not reject empty input, so it suits backups and snapshots, where a zero-length original
   * is legitimate content.
   */
  static byte[] transfer(InputStream stream, File target) throws Exception {
    return transfer(stream, target, false);
  }

  /**
   * Reads the stream once, feeding each block to SHA-256 and, when target is non-null, to the
   * file, and returns the digest of exactly the bytes read. With a null target it only hashes,
   * which is how fileHash and the first pass of refresh measure content without copying it. The
   * input stream is closed on every path. A target file left by a failed call is not removed here.
   */
  static byte[] transfer(InputStream stream, File target, boolean rejectEmpty) throws Exception {
    FileOutputStream file = null;
    try {
      if (target != null) {
        parents(target);
        file = new FileOutputStream(target);
      }
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      byte[] block = new byte[8192];
      int read;
      int total = 0;
      // total is checked after each block is added, before that block is hashed or written. After
      // 1024 full blocks total is 8388608 and passes; one more byte makes it 8388609 and throws.
      // total cannot overflow, since it stops at most 8192 past LIMIT.
      while ((read = stream.read(block)) != -1) {
        total += read;
        if (total > LIMIT) {
          throw new IOException("Progression resource exceeds limit");
        }
        sha.update(block, 0, read);
        if (file != null) file.write(block, 0, read);
      }
      // Used for bundled resources, so a zero-byte asset stops the run instead of being installed
      // as an empty live file.
      if (rejectEmpty && total == 0) {
        throw new IOException("Empty progression resource");
      }
      // Forces the written bytes to storage before the digest is returned, so a later rename does
      // not publish a file whose contents exist only in cache.
      if (file != null) file.getFD().sync();
      return sha.digest();
    } finally {
      // The nested finally closes the input stream even when closing the output file throws.
      try {
        if (file != null) file.close();
      } finally {
        stream.close();
      }
    }
  }

  /**
   * Also bounded by LIMIT: a live file larger than 8388608 bytes makes the whole refresh fail at
   * its first pass rather than be replaced.
   */
  static byte[] fileHash(File file) throws Exception {
    return transfer(new FileInputStream(file), null);
  }

  /**
   * Checks the digest twice: once on the bytes streamed while copying and once by rereading
   * target. This catches a source that changed since expected was taken as well as a bad write.
   */
  static void copy(File source, File target, byte[] expected) throws Exception {
    byte[] created = transfer(new FileInputStream(source), target);
    if (!Arrays.equals(created, expected) || !Arrays.equals(fileHash(target), expected)) {
      throw new IOException("Resource snapshot hash mismatch");
    }
  }

  /**
   * Digest of an in-memory buffer; write compares it with a reread of the file it just wrote.
   */
  static byte[] hash(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  /**
   * Lowercase, two digits per byte, so a 32-byte SHA-256 digest becomes 64 characters, the form
   * refresh checks in the inventory. The & 0xff turns a negative byte such as -1 into 255, printed
   * as ff, instead of a sign-extended value.
   */
  static String hex(byte[] data) {
    StringBuilder builder = new StringBuilder();
    for (byte value : data) builder.append(String.format(Locale.US, "%02x", value & 0xff));
    return builder.toString();
  }

  /**
   * Reads a whole stream into memory under the same LIMIT cap and always closes it; refresh uses
   * it to load the inventory.
   */
  static byte[] read(InputStream stream) throws Exception {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] block = new byte[4096];
      int read;
      while ((read = stream.read(block)) != -1) {
        // The cap is checked before the block is appended, so the buffer never holds more than
        // LIMIT bytes.
        if (output.size() + read > LIMIT) {
          throw new IOException("Progression resource exceeds limit");
        }
        output.write(block, 0, read);
      }
      return output.toByteArray();
    } finally {
      stream.close();
    }
  }

  /**
   * Writes, syncs, then rereads the file and compares digests, so the caller continues only once
   * the stored bytes are confirmed.
   */
  static void write(File file, byte[] data) throws Exception {
    parents(file);
    FileOutputStream output = new FileOutputStream(file);
    try {
      output.write(data);
      output.getFD().sync();
    } finally {
      output.close();
    }
    if (!Arrays.equals(fileHash(file), hash(data))) {
      throw new IOException("Written resource hash mismatch");
    }
  }

  /**
   * Writes a sibling named with the .prilebex-new suffix and renames it over file, so file changes
   * from its old content to the complete new content in one rename. Resolving the temporary
   * through child keeps it in the same directory as file.
   */
  static void persist(File file, byte[] data) throws Exception {
    File temporary = child(file.getParentFile(), file.getName() + ".prilebex-new");
    write(temporary, data);
    Os.rename(temporary.getPath(), file.getPath());
  }

  /**
   * Works in four passes over NAMES: measure, back up and stage, install, then clean up.
   * Installing starts only after every changed entry has been backed up and staged, so a failure
   * while preparing leaves the contents of live files unchanged, although parent directories may
   * already have been created. desired, original, changed and moved are indexed like NAMES, and
   * original[i] stays null when the live file did not exist.
   */
  static void refresh(File storage, Source source, Mover mover) throws Exception {
    File live = child(storage, ".ConquerOnline");
    byte[][] desired = new byte[NAMES.length][];
    byte[][] original = new byte[NAMES.length][];
    boolean[] changed = new boolean[NAMES.length];
    boolean[] moved = new boolean[NAMES.length];
    // Accumulates the per-resource digests in NAMES order, not the raw bytes, and its result names
    // the backup directory for this bundle.
    MessageDigest manifest = MessageDigest.getInstance("SHA-256");
    boolean any = false;
    for (int i = 0; i < NAMES.length; ++i) {
      // Every bundled resource is hashed, changed or not, so the manifest covers the whole bundle;
      // an empty asset fails the run here.
      desired[i] = transfer(source.open(NAMES[i]), null, true);
      manifest.update(desired[i]);
      File file = child(live, NAMES[i]);
      if (file.exists()) original[i] = fileHash(file);
      // A live file that is missing counts as changed because original[i] is null, and so does one
      // whose digest differs from the bundled digest.
      changed[i] = original[i] == null || !Arrays.equals(original[i], desired[i]);
      any |= changed[i];
    }
    // When every live file already matches, the run returns before creating any backup or staging
    // directory.
    if (!any) return;
    // The first 16 hex characters are 8 bytes of the manifest digest. A different bundle therefore
    // gets its own backup directory, and rerunning the same bundle reuses it.
    File backup = child(storage,
        "prilebex-startup-resource-backup-" + hex(manifest.digest()).substring(0, 16));
    File staged = child(storage, "prilebex-startup-resource-stage");
    File inventory = child(backup, "original.sha256");
    // The inventory is written only the first time a backup directory is used. A rerun after a
    // partial or completed install keeps the digests recorded before the first install, even
    // though live files may since hold bundled content.
    if (!inventory.exists()) {
      StringBuilder preserved = new StringBuilder();
      for (int i = 0; i < NAMES.length; ++i) {
        // Each line holds the 64-character hex digest or the word absent, then two spaces, the
        // name and a newline. For two entries a and b, the text is "<digest>  a\nabsent  b\n".
        preserved.append(original[i] == null ? "absent" : hex(original[i]))
            .append("  ").append(NAMES[i]).append("\n");
      }
      persist(inventory, preserved.toString().getBytes("UTF-8"));
    }
    // String.split drops trailing empty strings, so the final newline adds no entry and a
    // well-formed inventory splits into exactly NAMES.length lines.
    String[] hashes = new String(read(new FileInputStream(inventory)), "UTF-8").split("\n");
    // A count mismatch means the inventory does not fit this list, and the run stops before any
    // live file is touched.
    if (hashes.length != NAMES.length) throw new IOException("Invalid original resource inventory");
    for (int i = 0; i < NAMES.length; ++i) {
      // Unchanged entries need no backup or staging, and their inventory lines are not parsed.
      if (!changed[i]) continue;
      String suffix = "  " + NAMES[i];
      // Lines are matched by position, so each one must end with its own name.
      if (!hashes[i].endsWith(suffix)) throw new IOException("Unexpected original resource entry");
      // Stripping the suffix leaves the recorded field: "absent  ini/shop.dat" minus "
      // ini/shop.dat" gives absent.
      String preservedHash = hashes[i].substring(0, hashes[i].length() - suffix.length());
      if (!preservedHash.equals("absent") && !preservedHash.matches("[0-9a-f]{64}")) {
        throw new IOException("Invalid original resource hash");
      }
      File backedUp = child(backup, NAMES[i]);
      File current = child(live, NAMES[i]);
      // An original recorded as absent needs no backup, and an existing backup whose digest
      // matches the record is kept as it is.
      if (!preservedHash.equals("absent")
          && (!backedUp.exists() || !hex(fileHash(backedUp)).equals(preservedHash))) {
        // The backup is rebuilt from the live file while it still holds the recorded original,
        // else from the bundled resource when that is what was recorded. Otherwise the original
        // is lost and the run stops.
        boolean fromLive = original[i] != null && hex(original[i]).equals(preservedHash);
        if (!fromLive && !hex(desired[i]).equals(preservedHash)) {
          throw new IOException("Original resource backup is unavailable");
        }
        // fromLive already implies original[i] is non-null, and copy verifies both the streamed
        // and the reread digest against it.
        if (fromLive) copy(current, backedUp, original[i]);
        else if (!Arrays.equals(transfer(source.open(NAMES[i]), backedUp), desired[i])) {
          throw new IOException("Resource snapshot hash mismatch");
        }
      }
      // This snapshot is the rollback source if the resource is replaced later. Entries with no
      // live file get none, and rollback deletes them instead.
      if (original[i] != null) {
        copy(current, child(staged, "original/" + NAMES[i]), original[i]);
      }
      // The install pass renames this copy into place rather than copying again, so it is read
      // freshly from the source and verified twice here.
      File desiredCopy = child(staged, "desired/" + NAMES[i]);
      byte[] copied = transfer(source.open(NAMES[i]), desiredCopy, true);
      if (!Arrays.equals(copied, desired[i]) || !Arrays.equals(fileHash(desiredCopy), desired[i])) {
        throw new IOException("Staged resource hash mismatch");
      }
      // The live file's directory is created during preparation so that the later move has a
      // directory to land in.
      parents(current);
    }
    try {
      for (int i = 0; i < NAMES.length; ++i) {
        if (!changed[i]) continue;
        File current = child(live, NAMES[i]);
        // A live file that already holds the bundled bytes is skipped and not marked moved, so
        // rollback never touches it.
        if (current.exists() && Arrays.equals(fileHash(current), desired[i])) continue;
        // The live file must still match what the first pass measured: still absent when
        // original[i] is null, otherwise present with the original digest. Anything else means it
        // changed after being snapshotted, and replacing it would lose content that has no staged
        // copy.
        if (!(original[i] == null ? !current.exists()
            : current.exists() && Arrays.equals(fileHash(current), original[i]))) {
          throw new IOException("Resource changed during preparation");
        }
        mover.move(child(staged, "desired/" + NAMES[i]), current);
        // Set before the check below, so a file that was moved but fails verification is still
        // rolled back.
        moved[i] = true;
        if (!Arrays.equals(fileHash(current), desired[i])) {
          throw new IOException("Installed resource hash mismatch");
        }
      }
    } catch (Exception error) {
      // Roll back every resource installed so far.
      for (int i = 0; i < NAMES.length; ++i) {
        // Only entries this run actually moved are restored.
        if (!moved[i]) continue;
        try {
          File current = child(live, NAMES[i]);
          // A resource that had no live file before is deleted again, which restores its absence.
          if (original[i] == null) {
            if (!current.delete()) throw new IOException("Cannot remove partial resource");
          } else {
            File snapshot = child(staged, "original/" + NAMES[i]);
            // The staged snapshot is rechecked against the first-pass digest, so a changed
            // snapshot is never moved over the live file.
            if (!Arrays.equals(fileHash(snapshot), original[i])) {
              throw new IOException("Rollback snapshot changed");
            }
            mover.move(snapshot, current);
          }
        } catch (Exception rollback) {
          // Each rollback failure is attached to the original error and the loop goes on, so one
          // failed restore does not stop the others.
          error.addSuppressed(rollback);
        }
      }
      // The install error, not a rollback error, is what the caller sees, with any rollback
      // failures suppressed on it.
      throw error;
    }
    // After a successful install, the staged originals are deleted, while the backup directory and
    // its inventory stay for later runs.
    for (int i = 0; i < NAMES.length; ++i) {
      if (!changed[i] || original[i] == null) continue;
      File snapshot = child(staged, "original/" + NAMES[i]);
      // A snapshot is deleted only while it still matches the recorded original; a missing or
      // altered one is left in place without error.
      if (snapshot.exists() && Arrays.equals(fileHash(snapshot), original[i])
          && !snapshot.delete()) {
        throw new IOException("Cannot remove completed snapshot");
      }
    }
  }

}
