#!/usr/bin/env bash
# Stand-in generator (not the app's real sounds): writes one plain placeholder tone per sound name the code plays
# into 001_com/src/main/assets/sfx/<name>.ogg (where AudioTrackManager.assetPath looks). Each name gets its own
# pitch (a quarter tone apart, in list order) and the three groups their own length, so they tell apart. Needs sox;
# run once, the files are committed.
set -e
out="$(dirname "$0")/../001_com/src/main/assets/sfx"
mkdir -p "$out"
menu="enter focus border position cd back ok error GiveError empty enable_dim disable_dim tick send talk message
  friendreq chat_msg sysmsg friendmsg page knock"
table="up move play deal chime_up chime_down turnBid bombSfx bgmPlane bgmBomb4 bgmBomb5 bgmBomb6 bgmBomb7 BeginGame
  start sit stand win lose fail spring meter charge jump land perfect fall"
farm="farm_ui_confirm farm_ui_count_up farm_ui_count_down farm_ui_disabled farm_ui_focus farm_ui_page_in
  farm_ui_page_out farm_ui_cancel farm_ui_toggle_on farm_ui_tap farm_ui_scroll_end farm_ui_act_pop farm_bd_hammer
  farm_bd_build_done farm_bd_shop_bell"
i=0
for group in "menu 0.12" "table 0.25" "farm 0.4"; do
    set -- $group
    for n in ${!1}; do
        f=$(awk "BEGIN { printf \"%.1f\", 220 * 2 ^ ($i / 24) }")
        sox -n -r 22050 -c 1 "$out/$n.ogg" synth "$2" sine "$f" fade 0.005 "$2" 0.03
        i=$((i + 1))
    done
done
