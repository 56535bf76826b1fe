import javax.microedition.lcdui.Canvas;

public final class Session
extends Canvas
implements Runnable {

    public boolean active = false;
    public long frameTime;
    public static int mode = 0;
    public static int[] keyMap;
    public static int[] keyCodes;
    public static int spriteCount = Session.spriteTable.length;
    public static byte[] settings = new byte[22];
    public String[] messages = new String[1];
    public static short gravity;
    public static short difficulty;
    public static short catchHeight;
    public static short cellWidth;
    public static short worldWidth;
    public static short labelEndX;
    public static short scaleDivisor = 2;
    public static short scaleFactor = 2;
    public static short energy = 600;
    public static short statusTimer = 0;
    public static short statusType = 0;
    public static short[][] layout;
    public static int score;
    public static int money;
    public static int totalScore;
    public static short bonusValue;
    public static short bonusTarget;
    public static short bonusTimer = 0;
    public static short lastBonus;
    public static short roundScore;
    public static short gemChance = 50;
    public static short minBombs = 5;
    public static short maxBombs = 10;
    public static short bombCount;
    public static short minSpades = 5;
    public static short maxSpades = 10;
    public static short spadeCount;
    public static short minPicks = 5;
    public static short maxPicks = 7;
    public static short pickCount;
    public static short picksLeft;
    public static short totalPicks = 20;
    public static short pickLifetime = 200;
    // per pick: [0] board position, [1] timer, [2] state, [3] value (<1000 points, 1000+ item, 2000+ bonus gem)
    public static short[][] picks;
    public static short maxPickValue = 40;
    public static short minPickValue = 5;
    public static short bonusMultiplier = 5;
    public static short lowItemChance = 25;
    public static short highItemChance = 25;
    public static short bonusChance = 25;
    public static short boardSize = 70;
    public static short[] stock;
    public static short[][] effects;
    public static byte selectedEffect = 0;
    public static short effectDelay = 0;
    public static byte[] board;
    public static short tool;
    public static boolean dirty;
    public static short toolHit;
    // per item: 0x40 available as pick, 0x20 listed in options, 0x1f count left
    public static byte[] itemFlags;
    public static byte[] history;
    public static short[] bitUndo;
    public static short[] weights;
    // per slot: item id in the low byte, amount in multiples of 256
    public static short[] inventory;
    public static short inventoryCount;
    public static short[] options;
    public static short optionCount;
    public static short[] upgradeLevels;
    public static boolean shieldActive;
    public static short bonusLevel;
    public static byte historySize = 0;
    public static byte currentLevel = 1;
    public static short[] gemRows;
    public static short gemRowCount;
    public static short ItemCap = 100;
    public static short carriedWeight = 0;
    public static short cameraX = 0;
    public static short shieldCount = 0;
    public static short[][] shopTable;
    public static short cursorOffset = 6;

    public static final void erase(byte index) {
        effects[index][4] = 0;
    }

    public static final void applyCombo() {
        if (selectedEffect != 0) {
            // selectedEffect is 1-based, with 0 meaning none, so row selectedEffect-1 is flagged.
            effects[selectedEffect-1][5] = 1;
            selectedEffect = 0;
            effectDelay = 5;
        }
    }

    public static final void addTally(short n) {
        // Number of draws is 4 - n/5, at least 1: n 0-4 gives 4 and n 15 or more gives 1. The
        // amount per draw is 10 - n/5, at least 5.
        int n2 = 4 - n / 5;
        if (n2 < 1) {
            n2 = 1;
        }
        for (short s = 0; s < n2; ++s) {
            // Each draw goes to slot HG.random(2)*3+3. All stock is capped at 99 except slot 20.
            int n3 = HG.random(2) * 3 + 3;
            int tally = 10 - n / 5;
            if (tally < 5) {
                tally = 5;
            }

            stock[n3]+=tally;
            if (stock[n3] > 99) {
                stock[n3] = 99;
            }
        }

        for (short s = 0; s < 2; ++s) {
            int n5 = HG.random(3) + 17;
            ++stock[n5];
            if (stock[n5] > 99) {
                stock[n5] = 99;
            }
        }

        // Slot 20 gets one extra unit at n 5, 10, 20 and 30, and at multiples of 15 between 41 and
        // 99 (45, 60, 75, 90).
        if (n == 5) {
            ++stock[20];
        }

        if (n >= 10 && n <= 30 && n % 10 == 0) {
            ++stock[20];
        }
        if (n > 40 && n < 100) {
            if (n % 15 == 0) {
                ++stock[20];
            }
        }
    }

    public static final void initGrid() {
        board = new byte[boardSize];
        picks = new short[20][4];
        // picksLeft counts every pick of the round, including the ones fillGrid places.
        picksLeft = totalPicks;
    }

    //create gem board
    public static final void fillGrid() {
        for (short n=0; n<boardSize; n++) {
            // Each cell byte keeps its colour in bits 0x30 (16, 32 or 48) and its content in the
            // low nibble: 0 plain, 1-3 gem, 6-11 spade, 12-13 bomb, 14 pick.
            board[n]=(byte)(((HG.random(3)+1)*16));
            // Shifts the colour to the next one when it matches the left neighbour: 16 becomes 32,
            // 32 becomes 48, and 48 wraps to 16 because 48%48 is 0. This is exact only before the
            // gem is added below.
            if (n>0 && n<boardSize-1 && ((board[n]&48)==(board[n-1]&48))) {
                board[n]=(byte)((board[n]%48)+16);
            }
            // The board wraps around, so the last cell is also checked against cell 0. If the
            // first shift lands on the left neighbour's colour, a second shift reaches the third
            // colour, which differs from both.
            if (n==boardSize-1 && ((board[n]&48)==(board[0]&48))) {
                board[n]=(byte)((board[n]%48)+16);
                if ((board[n]&48)==(board[n-1]&48)) {
                    board[n]=(byte)((board[n]%48)+16);
                }
            }

            short roll=(short)HG.random(100);
            if (roll<gemChance)  {
                board[n]+=HG.random(3)+1;
            }
        }

        spadeCount=(short)HG.randomRange(minSpades,maxSpades);
        short n2=(short)HG.random(6);
        for (short n=0; n<spadeCount; n++) {
            short pos=(short)HG.random(boardSize);
            // Only cells with content 0-5 may be overwritten, so spades, bombs and picks never
            // replace each other. Stepping uses pos%boardSize, so the search wraps to cell 0.
            while ((board[pos%boardSize]&15)>5) {
                pos++;
            }
            pos%=boardSize;
            board[pos]&=48;
            // n2 cycles 0-5 from a random start, spreading spades evenly over contents 6-11.
            board[pos]+=6+n2;
            n2=(short)((n2+1)%6);
        }

        bombCount=(short)HG.randomRange(minBombs,maxBombs);
        n2 = (short) HG.random(2);
        for (short n=0; n<bombCount; n++) {
            short pos=(short)HG.random(boardSize);
            while ((board[pos%boardSize]&15)>5) {
                pos++;
            }
            pos%=boardSize;
            board[pos]&=48;
            board[pos]+=(byte)(12+n2);
            n2=(short)((n2+1)%2);
        }

        //add picks
        pickCount=(short)HG.randomRange(minPicks,maxPicks);
        // picks has 20 rows, and rows past pickCount stay in state 0. Capping at 19 keeps the last
        // row free, so the free-slot search in addPick always stops inside the array.
        if (pickCount>19) {
            pickCount=19;
        }
        for (short n=0; n<pickCount; n++) {
            picks[n][2]=0;
            addPick();
            picksLeft--;
        }

    }

    //add a single pick
    public static final void addPick() {
        //find open slot
        short f=0;
        // Finds the first row in state 0. A row at or past pickCount is free but never used.
        while (picks[f][2]!=0) {
            f++;
        }
        if (f<pickCount) {
            short pos=(short)HG.random(boardSize);
            while ((board[pos%boardSize]&15)>5) {
                pos++;
            }
            pos%=boardSize;
            board[pos]&=48;
            board[pos]+=14;

            picks[f][0]=pos;
            picks[f][2]=1;
            picks[f][1]=10;

            // Always a multiple of 5. With the defaults 5 and 40 this is randomRange(1, 9)*5.
            short vr=(short)(HG.randomRange(minPickValue/5, maxPickValue/5+1)*5);

            // The roll splits 0-99 into bands: low item, high item, bonus gem, and plain points
            // for the rest. With 25 each, every band gets a quarter.
            short n2 = (short)HG.random(100);
            if (n2<lowItemChance) {
                n2=(short)HG.random(9);
                // Walks forward to an id whose 0x40 flag is set. It gives up once n2 reaches 50
                // and falls back to points if the id it stopped on is unavailable. itemFlags is
                // indexed by id-1.
                while ((itemFlags[n2%9]&64)!=64 && n2<50) {
                    n2++;
                }
                n2=(short)((n2%9)+1);
                if ((itemFlags[n2-1]&64)==64) {
                    picks[f][3]=(short)(n2+1000);
                } else {
                    picks[f][3]=vr;
                }
            } else if (n2>=lowItemChance && n2<lowItemChance+highItemChance) {
                n2=(short)HG.random(8);
                // Same search over high item ids 13-20, whose flags are at index id-1, i.e. 12-19.
                while ((itemFlags[(n2%8)+13-1]&64)!=64 && n2<50) {
                    n2++;
                }
                n2=(short)((n2%8)+13);
                if ((itemFlags[n2-1]&64)==64) {
                    picks[f][3]=(short)(n2+1000);
                } else {
                    picks[f][3]=vr;
                }
            } else if (n2>=lowItemChance+highItemChance && n2<lowItemChance+highItemChance+bonusChance) {
                n2=(short)HG.random(5);
                // While a bonus target of kind 0x30 is set, the gem whose k+1 equals its low
                // nibble is never spawned. It is moved to the next gem, wrapping 4 to 0.
                if ((bonusTarget&112)==48 && (bonusTarget&15)==n2+1) {
                    n2=(short)((n2+1)%5);
                }
                picks[f][3]=(short)(n2+2000);
            } else {
                picks[f][3]=vr;
            }
        }
    }

    public static final void updateItems() {
        for(short n=0; n<pickCount; n++) {
            // State 6 is parked: its timer no longer runs.
            if (picks[n][2]!=6) {
                picks[n][1]--;
            }
            // While a tool is in use, timers about to run out get 10 added back, so picks past
            // state 1 cannot expire.
            if (picks[n][1]<2) {
                if (picks[n][2]!=1 && tool!=0) {
                    picks[n][1]+=10;
                }
            }
            if (picks[n][2]==3) {
                // Height rises as the timer falls and is scaled by scaleFactor/scaleDivisor. Timer
                // 40 at 2/2 gives 60.
                short bx = (short)((100-picks[n][1])*scaleFactor/scaleDivisor);
                short bt = (short)(cameraX+(cursorOffset*scaleFactor/scaleDivisor));
                short br = (short)((picks[n][0]*cellWidth)-bt);
                // The board is circular, so the distance is folded into plus or minus half the
                // world width. With worldWidth 700, 650 becomes -50.
                if (br>worldWidth/2) {
                    br-=worldWidth;
                }
                if (br<-(worldWidth/2)) {
                    br+=worldWidth;
                }
                // pick reached the catch line near the cursor: collect it
                if (bx>catchHeight && br<12*scaleFactor/scaleDivisor && br>-(12*scaleFactor/scaleDivisor)) {
                    HG.playSound(24);
                    picks[n][2]=5;
                    picks[n][1]=0;
                    if (tool==20) {
                        toolHit=1;
                    }
                    // Values are encoded by range: below 1000 are points, 1000+id is an item,
                    // 2000+k is bonus gem k.
                    if (picks[n][3]<1000) {
                        score+=picks[n][3];
                        roundScore+=picks[n][3];
                    } else if (picks[n][3]<2000) {

                        // Pack sizes 10/8/5 for ids 1-3/4-6/7-9 must match autoSpend and
                        // computeValue.
                        if (picks[n][3]-1000>=1 && picks[n][3]-1000<=3) {
                            stock[picks[n][3]-1000]+=10;
                        }

                        if (picks[n][3]-1000>=4 && picks[n][3]-1000<=6) {
                            stock[picks[n][3]-1000]+=8;
                        }

                        if (picks[n][3]-1000>=7 && picks[n][3]-1000<=9) {
                            stock[picks[n][3]-1000]+=5;
                        }

                        if (picks[n][3]-1000>=13) {
                            stock[picks[n][3]-1000]++;
                        }

                        if (statusTimer<120 && statusTimer>0 && energy>50 && statusType==2) {
                            statusTimer=0;
                            statusType=0;
                        }
                    } else {
                        // A bonus gem is worth (k+2)*bonusMultiplier. Gem 0 with multiplier 5
                        // gives 10.
                        score+=(picks[n][3]-2000+2)*bonusMultiplier;
                        roundScore+=(picks[n][3]-2000+2)*bonusMultiplier;
                        if ((bonusTarget&112)==48 && ((bonusTarget&15))==(picks[n][3]-2000+1)) {
                            score+=bonusValue;
                            bonusTimer=30;
                            setStage((short)7);
                            lastBonus=bonusValue;
                        }
                    }
                }
            }

            // Lifecycle: 1 appearing, then 2 live for pickLifetime-10 plus HG.random(20) ticks.
            // After that, 2 goes to 4 and 3 goes to 5, each fading for 16 ticks. Then the cell is
            // cleared to its colour.
            if (picks[n][1]<=0) {
                if (picks[n][2]==1) {
                    picks[n][2]=2;
                    picks[n][1]=(short)(pickLifetime-10+HG.random(20));
                } else if (picks[n][2]==2 || picks[n][2]==3) {
                    if (picks[n][2]==2) {
                        picks[n][2]=4;
                    }
                    if (picks[n][2]==3) {
                        picks[n][2]=5;
                    }
                    picks[n][1]=16;
                } else if (picks[n][2]==4 || picks[n][2]==5) {
                        board[picks[n][0]]&=48;
                        // An expired pick (state 4) is always replaced. A collected one is
                        // replaced only while picksLeft is above 0, and otherwise parked in state
                        // 6.
                        if (picksLeft>0 || picks[n][2] == 4) {
                            picks[n][2]=0;
                            addPick();
                        } else {
                            picks[n][2]=6;
                        }
                }
            }
        }
    }

    public static final void allocPicked() {
        // 30 entries cover every distinct id 0-29 that pickValues can produce.
        gemRows = new short[30];
    }

    /**
     * Splits t into gem rows worth 1000 (ids 0-4), 500 (5-9), 200 (10-19), 100 (20-24) or 50
     * (25-29), with no id repeated. 350 becomes 200, 100 and 50. A remainder below 50 still takes
     * one 50 row and ends with t negative.
     */
    public static final void pickValues(short t) {
        short s=0;
        gemRowCount = 0;
        while (t>0) {
            short r=(short)HG.random(2);
            boolean b=true;

            // Between 1000 and 1500 a 1000 row is taken only on r==0 and only while there are
            // fewer than 5 rows. The 500 band is gated the same way below 10 rows.
            if (t<=1500 && (t<1000 || r!=0 || gemRowCount>=5)) {
                if (t<=7500 && (t<500 || r!=0 || gemRowCount>=10)) {
                    if (t<=300 && (t<200 || r!=0)) {
                        if (t<=100 && (t<100 || r!=0)) {
                            if (t>0) {
                                while (b) {
                                    s=(short)(HG.random(5)+25);
                                    b=false;
                                    for (short n=0; n<gemRowCount; n++) {
                                        if (s==gemRows[n]) {
                                           b=true;
                                        }
                                    }
                                }
                                gemRows[gemRowCount]= s;
                                gemRowCount++;
                                t-=50;
                            }
                        } else {
                            while (b) {
                                    s=(short)(HG.random(5)+20);
                                    b=false;
                                    for (short n=0; n<gemRowCount; n++) {
                                        if (s==gemRows[n]) {
                                           b=true;
                                        }
                                    }
                                }
                            gemRows[gemRowCount] = s;
                            gemRowCount++;
                            t-=100;
                        }
                    } else {
                        while (b) {
                            s=(short)(HG.random(10)+10);
                            b=false;
                            for (short n=0; n<gemRowCount; n++) {
                                if (s==gemRows[n]) {
                                   b=true;
                                }
                            }
                        }
                        gemRows[gemRowCount] = s;
                        gemRowCount++;
                        t-=200;
                    }
                } else {
                    while (b) {
                            s=(short)(HG.random(5)+5);
                            b=false;
                            for (short n=0; n<gemRowCount; n++) {
                                if (s==gemRows[n]) {
                                   b=true;
                                }
                            }
                        }
                    gemRows[gemRowCount] = s;
                    gemRowCount++;
                    t-=500;
                }
            } else {
                while (b) {
                    s=(short)HG.random(5);
                    b=false;
                    for (short n=0; n<gemRowCount; n++) {
                        if (s==gemRows[n]) {
                            b=true;
                        }
                    }
                }
                gemRows[gemRowCount] = s;
                gemRowCount++;
                t-=1000;
            }
        }
    }

    public static final void initTables() {
        itemFlags = new byte[21];
        history = new byte[100];
        bitUndo = new short[27];
        weights = new short[22]; //weight per item
        inventory = new short[21];
        upgradeLevels = new short[3];
        options = new short[27];
        historySize=0;
        inventoryCount = 0;
        buildCosts();
    }

    public static final void buildCosts() {
        // bitUndo is the price autoSpend charges for each item id, and weights is the carried
        // weight. Id 10 costs and weighs nothing. Ids 21-26 have a price but no weight.
        bitUndo[1]=50; weights[1]=3;
        bitUndo[2]=75; weights[2]=5;
        bitUndo[3]=100; weights[3]=7;
        bitUndo[4]=50; weights[4]=3;

        bitUndo[5]=75; weights[5]=5;
        bitUndo[6]=100; weights[6]=7;
        bitUndo[7]=50; weights[7]=3;
        bitUndo[8]=75; weights[8] =5;
        bitUndo[9]=100; weights[9]=7;
        bitUndo[10] = 0; weights[10] =0;
        bitUndo[11]=75; weights[11]=4;
        bitUndo[12]=150; weights[12]=8;
        bitUndo[13]=20; weights[13]=1;
        bitUndo[14]=30; weights[14]=3;
        bitUndo[15]=30; weights[15]=4;
        bitUndo[16]=30; weights[16]=4;
        bitUndo[17]=50; weights[17]=8;
        bitUndo[18]=50; weights[18]=8;
        bitUndo[19]=50; weights[19]=6;
        bitUndo[20]=200; weights[20]=25;
        bitUndo[21]=350;
        bitUndo[22]=250;
        bitUndo[23]=250;
        bitUndo[24]=200;
        bitUndo[25]=150;
        bitUndo[26]=400;
    }

    public static final void buildOptions() {
        for (short n=0; n<26; n++) {
            options[n]=0;
        }
        optionCount=0;
        for (short n=1; n<21; n++) {
            // Id 10 is never listed. At most 19 items plus 3 fixed entries fit in the 27 slots.
            if ((itemFlags[n-1]&32)!=0) {
                if (n!=10) {
                    options[optionCount]=(short)(0+n);
                    optionCount++;
                }
            }
        }
        options[optionCount]=40;
        optionCount++;
        options[optionCount]=42;
        optionCount++;
        options[optionCount]=44;
        optionCount++;
    }

    public static final void autoSpend() {
        short total = 0;
        short available = (short) money;
        if (available>0) {
            // Phase 1 buys at most one pack of each id from 9 down to 1 per pass, until ids 1-9
            // hold 30+currentLevel units. A pass that buys nothing sets total to 9999 to end the
            // loop.
            while (total<30+currentLevel*1) {
                total=0;
                for (short n=1; n<=9; n++) {
                    total+=stock[n];
                }
                if (total<30+currentLevel*1) {
                    int ss = 0;
                    int over=0;
                    for (short r=9; r>=1; r--) {
                        // An item is bought only if its count in the low five bits is above 0, it
                        // fits under ItemCap and it is affordable. Because the count is checked
                        // first, the decrement below never reaches bits 0x20 or 0x40.
                        if ((itemFlags[r-1]&31)>0
                                && weights[r]+carriedWeight<=ItemCap
                                && available>=bitUndo[r]
                                ) {
                            ss=1;
                            money -= bitUndo[r];
                            available -= bitUndo[r];
                            int extra=10;
                            if (r>=7) {
                                extra=5;
                            } else if (r>=4) {
                                extra=8;
                            }
                            //find existing inventory slot for this item
                            short cur=inventoryCount;
                            for (short i=0; i<inventoryCount; i++) {
                                // The amount sits in the upper byte, so one slot holds at most 127
                                // before the short turns negative.
                                if (inventory[i]%256==r) {
                                    cur=i;
                                }
                            }
                            if (cur<inventoryCount) {
                                inventory[cur]+=(short)(extra*256);
                            } else {
                                inventory[inventoryCount]=(short)(r+(extra*256));
                                inventoryCount++;
                            }
                            stock[r]+=extra;
                            carriedWeight+=weights[r];
                            // Every purchase is recorded in history in buying order.
                            pushHistory((byte)r);
                            itemFlags[r-1]--;
                        }
                    }
                    if (ss==0) {
                        total=9999; //can't buy anything anymore
                    }
                }
            }

            // Phase 2 makes up to 10 passes over ids 20 down to 11, buying one unit per id per
            // pass.
            for (short s=0; s<10; s++) {
                for (short r=20; r>=11; r--) {
                    if ((itemFlags[r-1]&31)>0
                            && weights[r]+carriedWeight<=ItemCap
                            && available>=bitUndo[r]
                            ) {
                        money -= bitUndo[r];
                        available -= bitUndo[r];
                        short cur=inventoryCount;
                        for (short i=0; i<inventoryCount; i++) {
                            if (inventory[i]%256==r) {
                                cur=i;
                            }
                        }
                        if (cur<inventoryCount) {
                            inventory[cur]+=1*256;
                        } else {
                            inventory[inventoryCount]=(short)(r+(1*256));
                            inventoryCount++;
                        }
                        stock[r]+=1;
                        carriedWeight+=weights[r];
                        pushHistory((byte)r);
                        itemFlags[r-1]--;
                    }
                }
            }
        }
    }

    public static final void buildShopOptions() {
        for (short n=0; n<26; n++) {
            options[n]=0;
        }
        optionCount=0;
        for (short n=30; n<=34; n++) {
                options[optionCount]=n;
                optionCount++;
        }

        options[optionCount]=42;
            optionCount++;

        // Entry 43 is offered only while shieldCount is below 7.
        if (shieldCount<7) {
            options[optionCount]=43;
            optionCount++;

        }

        options[optionCount]=44;
            optionCount++;
    }

    public static final void pushHistory(byte r) {
        history[historySize]=r;
        historySize++;
    }

    /**
     * This is LIFO. With historySize 0 this throws ArrayIndexOutOfBoundsException, as a push past
     * 100 entries would.
     */
    public static final byte popHistory() {
        historySize--;
        return history[historySize];
    }

    public static final void initShopTable() {
        shopTable = new short[6][6];
        shopTable[0][0]= 400;
        shopTable[0][1]=20;
        shopTable[0][2]=25;
        shopTable[0][5]=10;
        shopTable[0][3]=15;
        shopTable[0][4]=50;

        shopTable[1][0]= 450;
        shopTable[1][1]=27;
        shopTable[1][2]=33;
        shopTable[1][5]=25;
        shopTable[1][3]=25;
        shopTable[1][4]=60;

        shopTable[2][0]= 525;
        shopTable[2][1]=35;
        shopTable[2][2]=45;
        shopTable[2][5]=45;
        shopTable[2][3]=35;
        shopTable[2][4]=75;

        shopTable[3][0]= 600;
        shopTable[3][1]=43;
        shopTable[3][2]=55;
        shopTable[3][5]=65;
        shopTable[3][3]=50;
        shopTable[3][4]=90;

        shopTable[4][0]= 700;
        shopTable[4][1]=50;
        shopTable[4][2]=65;
        shopTable[4][5]=75;
        shopTable[4][3]=75;
        shopTable[4][4]=110;

        shopTable[5][0]= 800;
        shopTable[5][1]=58;
        shopTable[5][2]=80;
        shopTable[5][5]=80;
        shopTable[5][3]=100;
        shopTable[5][4]=135;

    }

    public static final short computeValue() {
        short val=0;
        for (short n=1; n<21; n++) {
            if (n>=1 && n<=3) {
                // Weight counts whole packs only: 25 units of id 2 are 2 packs, giving 2*5 = 10.
                val+=(short)((stock[n]/10)*weights[n]);
            } else if (n>=4 && n<=6) {
                val+=(short)((stock[n]/8)*weights[n]);
            } else if (n>=7 && n<=9) {
                val+=(short)((stock[n]/5)*weights[n]);
            } else {
                val+=(short)(stock[n]*weights[n]);
            }
        }
        return val;
    }

}
