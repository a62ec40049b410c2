"""Writes the text table src/main/resources/text; run as `python3 tools/make_texts.py` from the project root."""

import os
import struct

# Index meanings are marked with "# N" comments. Strings are wrapped by the
# game on CJK characters and on: space , . ? ! : ; - < >
# A '*' forces a line break.

# Indices left out are empty.
TEXTS = {
    # 1 help page 1: basic rules
    1: "基本規則*"
    "一副牌共52張, 四位玩家各拿13張.*"
    "拿到梅花3的玩家最先出牌.*"
    "牌的點數由小到大為: 3 4 5 6 7 8 9 10 J Q K A 2.*"
    "點數相同時比花色, 由小到大為: 梅花 < 方塊 < 紅心 < 黑桃.*"
    "輪到你時, 必須出和上家相同牌型而且比較大的牌, 否則只能過牌.*"
    "其他三家都過牌時, 最後出牌的玩家可以重新出任何牌型.*"
    "最先把手牌全部出完的玩家贏得這一局.",
    # 2 help page 2: kinds of plays
    2: "牌型*"
    "單張: 任何一張牌.*"
    "對子: 兩張點數相同的牌.*"
    "順子: 五張點數相連的牌, 例如 5 6 7 8 9.*"
    "同花: 五張花色相同的牌.*"
    "葫蘆: 三張點數相同的牌, 再加上一對.*"
    "鐵支: 四張點數相同的牌, 再加上任何一張.*"
    "同花順: 五張花色相同而且點數相連的牌.*"
    "五張牌的牌型由小到大為: 順子 < 同花 < 葫蘆 < 鐵支 < 同花順.*"
    "鐵支和同花順是炸彈, 可以壓過任何五張牌的牌型.*"
    "一條龍: 從3到2共13張點數相連的牌, 可以一次全部出完.",
    # 3 help page 3 / story mode intro
    3: "故事模式*"
    "先選擇你要扮演的角色.*"
    "地圖上共有八個地點. 選擇一個地點和兩個相鄰的地點, 就會和這三個地點的對手對戰.*"
    "每位對手都有各自的籌碼和生命. 把他們全部打敗後, 頭目會在最後一個地點等你.*"
    "你的籌碼輸光時, 遊戲就結束.*"
    "遊戲進度會自動儲存.",
    # 4 help page 4: scoring
    4: "計分*"
    "每局結束時, 輸家要依照手上剩下的牌數付出籌碼.*"
    "手上還留著2時, 要付的籌碼加倍.*"
    "贏家可以拿走輸家付出的所有籌碼.",
    # 5 help page 5: controls
    5: "操作方式*"
    "上下鍵: 選擇要出的牌型.*"
    "左右鍵: 選擇要出的牌.*"
    "確定鍵: 出牌. 選擇「過牌」就會過牌.*"
    "左軟鍵: 開啟選單.*"
    "在角色轉盤上按0鍵, 可以查看角色介紹.",
    # 6 about
    6: "「歡樂大老二」*版本 1.0*祝你玩得愉快!",
    # 7 credits on exit
    7: "感謝你的遊玩!*歡迎下次再來*示範遊戲工作室",
    # 10 hint under menus
    10: "上下鍵選擇, 確定鍵進入",
    # 11 trial over
    11: "試玩已經結束. 請取得完整版, 繼續享受遊戲樂趣!",
    # 12 reset options question
    12: "確定要將所有設定恢復為預設值嗎? 目前的設定將會被取代.",
    # 13 咕哩酷力
    13: "古靈精怪的小傢伙, 腦筋動得很快. 出牌大膽, 常常出其不意.",
    # 14 美拉公主
    14: "優雅的公主, 從不慌張. 出牌小心謹慎, 總是把大牌留到最後.",
    # 15 諸太郎
    15: "憨厚的大個子, 最愛大吃大喝. 想到什麼就出什麼, 有時會浪費好牌.",
    # 16 林伯
    16: "經驗豐富的老人家, 看過無數牌局. 很會記牌, 不輕易過牌.",
    # 17 大頭瑪莉
    17: "愛笑的小女孩, 頭大點子也多. 喜歡先出小牌, 慢慢把手牌出完.",
    # 18 珊芭姬
    18: "熱情的舞者, 節奏感十足. 喜歡出順子和同花, 一口氣出掉很多牌.",
    # 19 男教頭
    19: "嚴格的教頭, 講究紀律. 打法穩重, 很少犯錯.",
    # 20 黑幫辣妹
    20: "脾氣火爆的大姐頭, 最愛炸彈. 手上有鐵支就一定要炸.",
    # 31 item 0: [31] a [32] b [33]
    31: "出牌時間延長",
    # 32
    32: "秒, 持續",
    # 33
    33: "局",
    # 34 item 1: [34] a [32] b [33]
    34: "對手出牌時間縮短",
    # 35 item 2: [35] a [32] b [33]
    35: "可以偷看一位對手的手牌",
    # 36 item 3: [36] b [37]
    36: "輸牌時只需付出一半籌碼, 持續",
    # 37
    37: "局",
    # 38 item 4: alone
    38: "本局可以換掉一張手牌",
    # 39 item 5: alone
    39: "本局所有對手的手牌都會公開",
    # 40 item 6: [40] a [41]
    40: "立即獲得",
    # 41
    41: "個籌碼",
    # 42 item 7: [42] c [43] a [44] b [45]
    42: "有",
    # 43
    43: "%機會讓贏得的籌碼變成",
    # 44
    44: "倍, 持續",
    # 45
    45: "局",
    # 46 item 8: [46] b [47]; item 9: [46] a [48]
    46: "可以使用",
    # 47
    47: "次出牌提示",
    # 48
    48: "次換牌機會",
    # 49 item 10: [49] c [50]
    49: "對手輸牌時多付",
    # 50
    50: "%籌碼",
    # 51
    51: "返回",
    # 52
    52: "選單",
    # 53
    53: "選單",
    # 54
    54: "確定",
    # 55
    55: "查看",
    # 56
    56: "繼續",
    # 57 start-up sound prompt, line 1
    57: "是否開啟音效?",
    # 58 start-up sound prompt, line 2
    58: "左右鍵切換, 確定鍵繼續",
    # 74
    74: "音效: ",
    # 75
    75: "音樂: ",
    # 76
    76: "震動: ",
    # 77
    77: "提示: ",
    # 78
    78: "自動存檔: ",
    # 79
    79: "快速模式: ",
    # 80
    80: "開",
    # 81
    81: "關",
    # 87 before choosing free-play opponents
    87: "要自己在角色轉盤上挑選三位對手嗎? 選否將隨機決定對手.",
}

COUNT = 88


def modified_utf8(s):
    """Encode s the way DataOutputStream.writeUTF does (without the length)."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xFFFF:
            # Supplementary character: encode each UTF-16 surrogate separately.
            c -= 0x10000
            units = [0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)]
        else:
            units = [c]
        for u in units:
            if 0x0001 <= u <= 0x007F:
                out.append(u)
            elif u <= 0x07FF:  # includes U+0000
                out.append(0xC0 | (u >> 6))
                out.append(0x80 | (u & 0x3F))
            else:
                out.append(0xE0 | (u >> 12))
                out.append(0x80 | ((u >> 6) & 0x3F))
                out.append(0x80 | (u & 0x3F))
    return bytes(out)


def main():
    data = bytearray(struct.pack(">H", COUNT))
    for i in range(COUNT):
        s = TEXTS.get(i, "")
        b = modified_utf8(s)
        if len(b) > 0xFFFF:
            raise SystemExit("text %d is too long" % i)
        data += struct.pack(">H", len(b)) + b
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, "src", "main", "resources", "text")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %s (%d texts, %d bytes)" % (path, COUNT, len(data)))


if __name__ == "__main__":
    main()
