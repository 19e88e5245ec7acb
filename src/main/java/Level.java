import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

    // ========== ФЛАГИ ОСОБЫХ ПРЕДМЕТОВ ==========
    public static boolean bonusCollected = false;       // Был ли собран предмет типа 1 на этом уровне
    public static boolean specialCollected = false;     // Был ли собран предмет типа 9 на этом уровне

    // ========== ПАРАМЕТРЫ ==========
    public final int playerWidth = 20;
    public final int playerHeight = 10;
    public final int jumpHeight = 30;
    public final int climbSpeed = 15;
    public final int pointsPerBonus = 1000;
    public final int ladderClimbRate = 5;
    public final int ladderSteps = 5;

    // ========== КООРДИНАТЫ ЭЛЕМЕНТОВ HUD (НИЖНЯЯ ПАНЕЛЬ) ==========
    public final int hudScoreX = 47;                // X координата значка жизней
    public final int hudIconX = 20;
    public final int hudTimeX = 85;                 // X координата значка таймера
    public final int hudLivesX = 22;
    public final int hudDiamondX = 124;             // X координата значка алмаза
    public final int hudSpacing = 28;               // Смещение счетчика алмазов от значка алмаза

    public final int startDelay = 50;               // Начальное значение отсчета после смерти игрока (в вызовах update)

    // ========== ПОСЛЕДОВАТЕЛЬНОСТИ КЛАВИШ ДЛЯ ЧИТ-КОДОВ ==========
    public byte[] cheatScoreSeq = {2, 3, 3, 2, 1};  // Чит-код для добавления одной жизни
    public byte[] cheatTimeSeq = {2, 3, 1, 1, 0};   // Чит-код для установки времени в 99 секунд
    public byte[] cheatResetSeq = {1, 0, 1, 1, 1, 0}; // Чит-код для перехода на следующий уровень (вводится в меню)
    public byte[] cheatPointsSeq = {1, 0, 1, 0, 3}; // Чит-код для получения 1000 очков

    // ========== СОСТОЯНИЕ ИГРЫ ==========
    public int deathCountdown;               // Убывающий таймер задержки при смерти игрока
    public boolean loaded = false;           // Загружены ли ресурсы уровня
    public static final int mapColumns = 36; // Количество клеток в ширину карты
    public static final int mapRows = 21;    // Количество клеток в высоту карты (7 рядов по 3 строки)
    public static final int tileWidth = 12;  // Ширина одной клетки в пикселях
    public static final int tileHeight = 12; // Высота одной клетки в пикселях

    // ========== ПАРАМЕТРЫ КАМЕРЫ ==========
    public final int viewOriginX = 100;
    public final int viewOriginY = 50;
    public final int rowsPerBand = 3;               // Количество строк в логическом ряде
    public final int dyingState = 1024;
    public static final int bandPixelHeight = 60;   // Высота одного логического ряда в пикселях
    public static final int[] rowOffsets = {0, 24, 48};    // Смещения строк внутри ряда (в пикселях)
    public int frameCounter = 0;            // Универсальный счетчик кадров
    public int scoreTickCounter = 0;        // Счетчик для добавления очков за оставшееся время
    public int diamondFrame;                // Текущий кадр анимации алмаза
    public int blinkTimer;                  // Таймер сброса анимации алмаза
    public long timeLeft;                    // Оставшееся время в миллисекундах
    public long timeLimitSeconds;           // Лимит времени для уровня в секундах (берется из данных уровня)
    public long lastFrameTime;              // Время последнего кадра (System.currentTimeMillis() >> 1)
    public boolean firstFrame;              // Флаг первого кадра (для инициализации таймера)
    public boolean timerRunning;            // Идет ли отсчет времени уровня
    public long frameDelta;                         // Время между кадрами, используется для таймера

    // ========== ОГРАНИЧЕНИЯ НА ПОЯВЛЕНИЕ ОСОБЫХ ПРЕДМЕТОВ ==========
    public boolean spawnAvailable9;  // Флаг возможности появления предмета 9
    public boolean spawnAvailable1;  // Флаг возможности появления предмета 1
    public boolean spawnAvailable6;  // Флаг возможности появления предмета 6 (дополнительная жизнь)

    // ========== ВСПОМОГАТЕЛЬНЫЕ ПЕРЕМЕННЫЕ ==========
    public static final int maxLevelIndex = 15;  // Количество уровней
    public static final int mapDataSize = 761;   // Размер раскодированных данных уровня
    public int levelIndex;                          // Индекс текущего уровня (от 0)
    public int platformCount;                       // Количество платформ на уровне
    public int imageCount;                          // Количество разных изображений платформ
    public int ladderCount;                         // Количество лестниц на уровне
    public int bgTileCount;                         // Количество декоративных элементов
    public int npcCount;                            // Количество врагов на уровне
    public int goodieCount;                         // Количество собираемых предметов на уровне
    public int spawnerCount;                        // Количество спавнеров на уровне
    public char[] tileMap = new char[mapDataSize]; // Массив с тайлами карты и параметрами уровня
    public int[] startPosition = new int[2];    // Пиксельная позиция спавна игрока {x, y}
    public boolean demoMode;                // Флаг демо-режима (автоматическая демонстрация)
    public int demoSwitchTimer;             // Таймер переключения камеры между врагами в демо-режиме
    public int demoTargetIndex;             // Индекс текущего врага, на которого направлена камера в демо-режиме
    public static final int maxScrollDelta = 16 << 6; // Максимальное изменение скорости камеры за кадр
    public static final int maxScrollSpeed = 18 << 7; // Максимальная скорость скроллинга камеры
    public static final int cameraLeadLimit = 10 << 7;
    public static final int scrollFactor = (1 << 6);      // Коэффициент приближения к цели (из 256)
    public boolean cameraTargetSet = true;  // Флаг, указывающий, установлена ли цель камеры
    public int[] scrollPixels = new int[2];     // Позиция камеры в пикселях
    public int[] cameraPos = new int[2];        // Позиция камеры (с дробной частью 8 бит)
    public int[] cameraTarget = new int[2];    // Целевая позиция камеры (с дробной частью 8 бит)
    public int[] cameraVelocity = new int[2];  // Текущие компоненты скорости камеры
    public boolean recentering;             // Камера перемещается к цели, игра ждет
    public int[] platformLabels = null;       // Упакованные позиции платформ и индексы их изображений
    public int[] ladderPositions = null;      // Упакованные позиции лестниц (бит 24 = половина лестницы)
    public int[] ornamentPositions = null;    // Упакованные позиции и типы декоративных элементов
    public int[] spawnerPositions = null;     // Упакованные позиции спавнеров
    public int[] spawnerPhase = null;         // Фазы анимации спавнеров (<256 мигание, <512 открытие, иначе закрытие)
    public Actor[] spawnedNpcs = null;      // Враги, занимающие спавнеры
    public KSprite platformSprite = null;          // Спрайт узора платформы
    public KSprite ladderSprite = null;            // Спрайт целой лестницы
    public KSprite ladderHalfSprite = null;          // Спрайт полулестницы
    public KSprite[] ornamentSprites = new KSprite[2];   // Спрайты декораций ('A' = MineOrnament, 'B' = InkaLight)
    public KSprite bgTileSprite = null;            // Спрайт фонового тайла
    public KSprite kikuTrappedSprite = null;         // Спрайт Кику в ловушке
    public KSprite kikuFreeSprite = null;            // Спрайт освобождения Кику
    public KSprite kikuDanceSprite = null;            // Спрайт танца освобожденной Кику
    public KSprite spawnerBlinkSprite = null;        // Спрайт анимации мигания спавнера
    public KSprite spawnerOpenSprite = null;         // Спрайт анимации открытия спавнера
    public Image[] labelImages = null;           // Заранее отрисованные изображения платформ каждой длины
    public KSprite whiplashSprite = null;            // Спрайт анимации эффекта удара кнутом
    public int[] npcSpriteIds = new int[3];       // ID спрайтов для врагов (из данных уровня)
    // ========== СПРАЙТЫ HUD ==========
    public KSprite scoreLivesSprite = null;        // Значок жизней
    public KSprite scoreTimeSprite = null;         // Значок таймера
    public KSprite diamondSprite = null;           // Значок алмаза
    public Actor player;       // Игрок
    public Actor[] npcs = null;               // Враги
    public Goodie[] goodies = null;               // Собираемые предметы уровня
    public Goodie[] droppedGoodies = new Goodie[8]; // 8 слотов для предметов, выпавших из побежденных врагов
    public int[] kikuStartPos = new int[2];     // Позиция Кику {x, y}
    public int kikuState;                       // Текущее состояние: 0=взаперти, 1=освобождается, 2=танцует
    public int kikuFrame;                       // Текущий кадр для анимации Кику
    public boolean levelComplete;                        // Танец Кику закончен, можно переходить на следующий уровень
    public boolean levelCleared;                    // Все предметы собраны и все враги побеждены
    public boolean whiplashActive;                    // Флаг активности анимации удара кнутом
    public int[] whiplashPos = new int[2];       // Позиция удара кнутом {x, y} для отображения
    public int whiplashFrame;                        // Текущий кадр анимации удара кнутом
    public boolean playing;                  // Шла ли игра при последнем вызове update
    public boolean restartPending;                  // Флаг отложенного перехода на следующий уровень

    public void startSession(boolean demo) {
        levelIndex = 0;
        bonusCollected = false;
        specialCollected = false;
        demoMode = demo;
        if (demoMode) {
            KSprite.screenWidth = HugoBDF2.screenWidth;
            KSprite.screenHeight = HugoBDF2.screenHeight;
            demoTargetIndex = 0;
            demoSwitchTimer = 100;

            // The level is random in demo mode; the result of % can be negative, and abs gives
            // 0..14.
            loadLevel(Math.abs(HugoBDF2.random.nextInt() % 15));

        } else {
            KSprite.screenWidth = HugoBDF2.screenWidth;
            // 30 px is kept at the bottom for the HUD; render fills the gap between the two
            // heights.
            KSprite.screenHeight = HugoBDF2.screenHeight - 30; // внизу остается место для панели HUD
            loadLevel(levelIndex);
        }
        GameManager.levelShown = true;

    }

    public void dispose() {
        unloadLevel();
    }

    // ==================== ЗАГРУЗКА УРОВНЯ ====================
    private boolean loadLevel(int levelIdx) {
        restartPending = false;

        // Проверяем, не выходит ли индекс за число уровней
        if (levelIdx < maxLevelIndex) {
            // Читаем данные уровня
            readLevelData(levelIdx);

            // Устанавливаем игровые флаги
            GameManager.busy = true;
            scoreTickCounter = 0;
            levelCleared = false;
            levelComplete = false;
            kikuFrame = 0;
            kikuState = 0;
            spawnAvailable9 = true;
            spawnAvailable1 = true;
            spawnAvailable6 = true;

            // Определяем режим камеры
            if (demoMode) {
                recentering = false;
            } else {
                recentering = true;
            }

            // Сбрасываем флаги удара и таймера смерти
            whiplashActive = false;
            deathCountdown = startDelay;

            // Ждем завершения отрисовки (синхронизация с потоком)
            while (GameManager.painting) {
            }

            // Сбрасываем позицию камеры
            cameraPos[0] = 0;
            cameraPos[1] = 0;

            scrollPixels[0] = 0;
            scrollPixels[1] = 0;

            cameraVelocity[0] = 0;
            cameraVelocity[1] = 0;

            // Устанавливаем ID спрайтов врагов
            for (int idx = 0; idx < 3; idx++) {
                // Bytes 756..758 after the map hold the three enemy sprite ids; digits '0'..'2' in
                // the map select among them.
                npcSpriteIds[idx] = tileMap[756 + idx];
            }

            // Запоминаем лимит времени для уровня
            timeLeft = tileMap[760];
            timeLimitSeconds = timeLeft;
            timeLeft *= 1000;

            firstFrame = true;
            timerRunning = true;

            // Создаем массивы объектов уровня
            ladderPositions = new int[ladderCount];
            platformLabels = new int[platformCount];
            ornamentPositions = new int[bgTileCount];
            goodies = new Goodie[goodieCount];
            spawnerPositions = new int[spawnerCount];
            spawnerPhase = new int[spawnerCount];
            spawnedNpcs = new Actor[spawnerCount];
            npcs = new Actor[npcCount];

            // Счетчики для заполнения массивов
            int ladderIdx = 0;
            int labelIdx = 0;

            System.out.println(
                    "NumPlatforms: " + platformCount + " numLadders: " + ladderCount +
                            " numBGTiles: " + bgTileCount + " numNPCs: " + npcCount +
                            " numGoodies: " + goodieCount + " numSpawners: " + spawnerCount);

            // Сбрасываем счетчики, они используются как индексы заполнения
            bgTileCount = 0;
            npcCount = 0;
            goodieCount = 0;
            spawnerCount = 0;

            // Обрабатываем основную сетку (21 строка, каждая третья строка - строка платформ)
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapColumns; col++) {
                    // Пропускаем строки платформ
                    if (row % rowsPerBand != rowsPerBand - 1) {
                        char tile = charAt(col, row);

                        // Обработка декоративных элементов ('A', 'B')
                        if ((tile == 'A') || (tile == 'B')) {
                            if (tile == 'A') {
                                // Packs y into bits 12..23, x into 0..11 and the sprite index
                                // ('A'=0, 'B'=1) into bit 24. Precedence makes it ((y<<12) | x) |
                                // (idx<<24). Both coordinates must stay below 4096.
                                ornamentPositions[bgTileCount] =
                                        ((row / rowsPerBand) * bandPixelHeight + 12 - tileHeight)
                                                << 12 |
                                                col * tileWidth + 2 |
                                                (tile - 65) << 24;

                            } else {
                                ornamentPositions[bgTileCount] =
                                        ((row / rowsPerBand) * bandPixelHeight + 12 - tileHeight -
                                                5)
                                                << 12 |
                                                col * tileWidth + 4 |
                                                (tile - 65) << 24;
                            }
                            bgTileCount++;
                        }

                        // Обработка спавнера
                        if (tile == 'S') {
                            spawnerPositions[spawnerCount] =
                                    ((row / rowsPerBand) * bandPixelHeight + 12 - tileHeight) << 12 |
                                            col * tileWidth;
                            spawnerCount++;
                        }

                        // Обработка врагов (обозначения '0', '1', '2')
                        if ((tile == '0') || (tile == '1') || (tile == '2')) {
                            npcs[npcCount] = Actor.create(
                                    128 + npcSpriteIds[tile - 48],
                                    col * tileWidth,
                                    findFloorY(col, row)
                            );
                            npcCount++;
                        }

                        // Обработка предметов (обозначения 'a'-'t')
                        if ((tile >= 'a') && (tile <= 't')) {
                            goodies[goodieCount] = Goodie.create(
                                    5,
                                    1,
                                    tile - 97,
                                    (col + 1) * tileWidth,
                                    findFloorY(col, row)
                            );
                            goodieCount++;
                        }

                        // Обработка игрока
                        if (tile == 'P' && !demoMode) {
                            startPosition[0] = col * tileWidth;
                            startPosition[1] = findFloorY(col, row);
                            player = Actor.create(1, startPosition[0],
                                    startPosition[1]);
                        }

                        // Обработка Кику
                        if (tile == 'K') {
                            kikuStartPos[0] = col * tileWidth;
                            kikuStartPos[1] = findFloorY(col, row);
                        }
                    }
                }
            }

            // Загружаем спрайты
            platformSprite = Scene.load("MinePlatform.kspr");
            ladderSprite = Scene.load("MineLadder.kspr");
            ladderHalfSprite = Scene.load("MineLadderHalf.kspr");
            ornamentSprites[0] = Scene.load("MineOrnament.kspr");
            ornamentSprites[1] = Scene.load("InkaLight.kspr");
            bgTileSprite = Scene.load("MineBG.kspr");
            spawnerBlinkSprite = Scene.load("MineSpawnerBlink.kspr");
            spawnerOpenSprite = Scene.load("MineSpawnerOpen.kspr");
            kikuTrappedSprite = Scene.load("KikuTrapped.kspr");
            kikuFreeSprite = Scene.load("KikuFree.kspr");
            kikuDanceSprite = Scene.load("KikuDance.kspr");
            whiplashSprite = Scene.load("HugoWhiplash.kspr");
            scoreLivesSprite = Scene.load("scoreLives.kspr");
            scoreTimeSprite = Scene.load("scoreTime.kspr");
            diamondSprite = Scene.load("PowerUpBlackDiamond.kspr");

            // Загружаем ресурсы игрока и врагов
            if (player != null) player.load();

            for (int j = 0; j < npcs.length; j++) {
                if (npcs[j] != null) npcs[j].load();
            }

            // Обработка платформ и лестниц
            int[] platformAlreadyRendered = new int[platformCount];
            labelImages = new Image[imageCount];

            // Сбрасываем счетчик, теперь он считает разные длины платформ
            platformCount = 0;

            // Обрабатываем 7 рядов платформ
            for (int band = 0; band < 7; band++) {
                for (int col = 0; col < mapColumns; col++) {
                    // The platform row of the band.
                    int row = (band * rowsPerBand) + 2;   // строка платформ этого ряда
                    char above = ' ';
                    char top = charAt(col, row);
                    char below = ' ';
                    if (col < (mapColumns - 1)) {
                        below = charAt(col + 1, row);
                    }
                    if (col > 0) {
                        above = charAt(col - 1, row);
                    }

                    // Лестницы
                    if (top == 'H') {
                        char bottom =
                                tileAt(col, row + rowsPerBand);  // строка платформ следующего ряда
                        if (bottom == 'H') {
                            ladderPositions[ladderIdx] =
                                    (band * bandPixelHeight + 48) << 12 |
                                            col * tileWidth;
                        } else {  // лестница не продолжается ниже - рисуется половина
                            ladderPositions[ladderIdx] =
                                    (band * bandPixelHeight + 48) << 12 |
                                            col * tileWidth |
                                            1 << 24;

                        }
                        ladderIdx++;

                    }

                    // Платформы
                    if (((top == '=') || (top == 'H')) && (above == ' ') && (below != ' ')) {
                        int width;
                        // Width counts consecutive '=' and 'H' cells, so ladders inside a platform
                        // are part of its image.
                        for (width = col; (width < mapColumns) && (charAt(width, row) == '=' ||
                                charAt(width, row) == 'H'); width++) {
                        }
                        width = width - col;
                        boolean isNew = true;
                        for (int idx = 0; idx < platformCount; idx++) {
                            if (platformAlreadyRendered[idx] == width) {
                                isNew = false;
                            }
                        }
                        if (isNew) {
                            // новая длина платформы - отрисовываем ее изображение
                            platformAlreadyRendered[platformCount] = width;
                            labelImages[platformCount] = platformSprite.renderLabel(width);
                            // Same packing as ornaments: the image index sits in bits 24..31 and
                            // must stay below 256.
                            platformLabels[labelIdx++] = band * 60 + 48 << 12 | col * 12 |
                                    (platformCount << 24);
                            platformCount++;
                        } else {
                            // ищем уже отрисованное изображение такой длины
                            for (int idx = 0; idx < platformCount; idx++) {
                                if (platformAlreadyRendered[idx] == width) {
                                    platformLabels[labelIdx++] = band * 60 + 48 << 12 | col * 12 |
                                            (idx << 24);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Инициализируем массив выпавших предметов
            for (int idx = 0; idx < droppedGoodies.length; idx++) {
                droppedGoodies[idx] = new Goodie();
            }

            // Выбираем предмет, на котором будет фокус
            focusNearestGoodie();

            // Воспроизводим звук (кроме демо-режима)
            if (!demoMode) {
                HugoBDF2.instance().playSound(false, 2);
            }

            // Сбрасываем флаг занятости и помечаем как загруженный
            GameManager.busy = false;
            loaded = true;

            return true;
        } else {
            return false;
        }
    }

    // ==================== СБРОС УРОВНЯ ====================
    private void resetLevel() {
        // Enemies and goodies are reset in place rather than rebuilt, so the map is not decoded
        // again on death.
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].reset();
            }
        }

        if (player != null) {
            HugoBDF2.instance().playSound(false, 2);
            player.reset();
        }

        if (droppedGoodies != null) {
            for (int i = 0; i < droppedGoodies.length; i++) {
                droppedGoodies[i].state = 0;
            }
        }

        deathCountdown = startDelay;

        // Restores the full limit from the seconds value stored at load.
        timeLeft = timeLimitSeconds * 1000L;

        firstFrame = true;
        timerRunning = true;

        bonusCollected = false;
        specialCollected = false;
        spawnAvailable9 = true;
        spawnAvailable1 = true;
        if (goodies != null) {
            for (int i = 0; i < goodies.length; i++) {
                goodies[i].state = 1;
            }

            focusNearestGoodie();
        }
    }

    private void unloadLevel() {
        // Сбрасываем флаг загрузки
        loaded = false;

        // Устанавливаем флаг занятости
        GameManager.busy = true;

        // Ждем завершения отрисовки
        while (GameManager.painting) {
        }

        // Первый запуск сборщика мусора
        System.gc();
        // Pauses after GC so the collector can run before the memory is reused for the next level.
        try {
            Thread.sleep(60);
        } catch (Exception ex) {
        }

        // Очищаем ссылки на спрайты
        kikuTrappedSprite = null;
        kikuFreeSprite = null;
        kikuDanceSprite = null;
        spawnerBlinkSprite = null;
        spawnerOpenSprite = null;
        bgTileSprite = null;
        platformSprite = null;
        whiplashSprite = null;
        scoreTimeSprite = null;
        scoreLivesSprite = null;
        diamondSprite = null;

        // Удаляем объекты предметов
        if (goodies != null) {
            for (int i = 0; i < goodies.length; i++) {
                if (goodies[i] != null) {
                    goodies[i].dispose();
                    goodies[i] = null;
                }
            }
        }
        goodies = null;
        for (int j = 0; j < droppedGoodies.length; j++) {
            if (droppedGoodies[j] != null) {
                droppedGoodies[j].dispose();
                droppedGoodies[j] = null;
            }
        }

        // Удаляем изображения платформ
        if (labelImages != null) {
            for (int i = 0; i < labelImages.length; i++) {
                if (labelImages[i] != null) {
                    labelImages[i] = null;
                }
            }
        }
        labelImages = null;

        // Удаляем объекты персонажей
        if (player != null) {
            player.dispose();
            player = null;
        }

        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                if (npcs[i] != null) {
                    npcs[i].dispose();
                    npcs[i] = null;
                }
            }
        }
        npcs = null;

        // Удаляем массивы
        spawnerPhase = null;
        spawnerPositions = null;
        spawnedNpcs = null;
        goodies = null;
        ornamentPositions = null;
        platformLabels = null;
        ladderPositions = null;

        // Еще раз запускаем сборщик мусора
        System.gc();
        try {
            Thread.sleep(60);
        } catch (Exception ex) {
        }

        // Сбрасываем флаг занятости - теперь можно загружать новый уровень
        GameManager.busy = false;
    }

    // ==================== ОБНОВЛЕНИЕ ЛОГИКИ ====================

    public int update(boolean playing) {

        this.playing = playing;

        if (playing) {
            // Проверка на вызов меню
            if (HugoBDF2.keyHeld(6)) {
                GameManager.setMenuMode(true);
            }

            // A pending restart is applied only on a frame of play; unloading must come before
            // loading because loadLevel reuses the shared arrays.
            if ((restartPending)) {

                // Сбрасываем флаг отложенного перехода
                restartPending = false;

                // Выгружаем текущий уровень
                unloadLevel();

                // Переходим к следующему уровню
                levelIndex++;
                // The wrap at 60 sits above maxLevelIndex (15), so loadLevel fails first and the
                // game is marked complete.
                if (levelIndex >= 60) {
                    levelIndex = 0;
                }

                // Если уровней больше нет
                if (!loadLevel(levelIndex)) {

                    // Помечаем игру как завершенную
                    GameManager.gameComplete = true;

                    return GameManager.STATE_MENU;

                } else {

                    // Возвращаем "уровень изменен"
                    return GameManager.STATE_GAME;
                }

            }

        }

        // Проверяем, не находится ли камера в состоянии центрирования
        if (!recentering) {
            // В обычном режиме (не в демо, не в меню)
            if (!demoMode && !GameManager.pendingMenu) {

                // ==================== ПРОВЕРКА ЗАВЕРШЕНИЯ УРОВНЯ ====================

                // Сначала проверяем, остались ли предметы на уровне
                if (!hasActiveGoodies()) {
                    boolean allEnemiesDefeated = true;
                    // Есть ли активные враги
                    for (int i = 0; i < this.npcs.length; i++) {
                        if (npcs[i].active)
                            allEnemiesDefeated = false;
                    }
                    // Есть ли враги, занимающие спавнеры
                    for (int i = 0; i < this.spawnedNpcs.length; i++) {
                        if (spawnedNpcs[i] != null) {
                            allEnemiesDefeated = false;
                        }
                    }
                    // Есть ли активные выпавшие предметы
                    for (int i = 0; i < this.droppedGoodies.length; i++) {
                        if (droppedGoodies[i].state != 0) {
                            allEnemiesDefeated = false;
                        }
                    }
                    for (int i = 0; i < this.spawnerPositions.length; i++) {
                    }

                    // Если все враги побеждены, уровень пройден
                    if (allEnemiesDefeated) {
                        if (!levelCleared) {
                            levelCleared = true;
                            // Stopping the timer here lets tickTimer convert the remaining time
                            // into score.
                            timerRunning = false;
                            kikuState = 1;
                        }

                        // Если танец Кику закончен
                        if (levelComplete) {

                            // Выгружаем текущий уровень
                            unloadLevel();

                            // Переходим к следующему уровню
                            this.levelIndex++;
                            // Reaching index 15 fails the load, so the game ends after the last
                            // level.
                            if (!loadLevel(this.levelIndex)) {

                                // Помечаем игру как завершенную
                                GameManager.gameComplete = true;

                                return GameManager.STATE_MENU;

                            } else {

                                // Возвращаем "уровень изменен"
                                return GameManager.STATE_GAME;
                            }
                        }
                    }
                }

                // ==================== ОБНОВЛЕНИЕ ИГРОКА ====================

                // Если уровень пройден, обновляем спасение Кику
                if (levelCleared) {
                    updateRescue();

                    // Иначе обновляем игрока
                } else if (player != null) {
                    player.update(this, null);
                }
            }

            // ==================== ОБНОВЛЕНИЕ ОБЪЕКТОВ ИГРЫ ====================

            // Обновляем объекты, только если не открыто меню
            if (!GameManager.pendingMenu) {

                // Обновляем врагов
                if (npcs != null) {
                    for (int i = 0; i < npcs.length; i++) {
                        this.npcs[i].update(this, this.player);
                    }
                }

                // Обновляем предметы уровня
                if (goodies != null) {
                    for (int i = 0; i < goodies.length; i++) {
                        this.goodies[i].update(this, this.player);
                    }
                }

                // Обновляем выпавшие предметы
                if (droppedGoodies != null) {
                    for (int i = 0; i < droppedGoodies.length; i++) {
                        if (droppedGoodies[i] != null) {
                            droppedGoodies[i].update(this, this.player);
                        }
                    }
                }

                // Удар кнутом
                launchNearestNpc();

                // Спавнеры
                updateSpawners();

                // === ТАЙМЕР ===

                long currentTime = System.currentTimeMillis() >> 1;
                if (this.firstFrame) {
                    this.lastFrameTime = currentTime;
                    this.firstFrame = false;
                }

                // The first frame after a reset sets lastFrameTime first, so delta is 0 rather
                // than the time since the epoch.
                this.frameDelta = currentTime - this.lastFrameTime;
                this.lastFrameTime = currentTime;

                // Уменьшаем оставшееся время
                if (this.timeLeft > 0L && this.timerRunning) {
                    if (!this.demoMode) {
                        this.timeLeft -= this.frameDelta;

                        // Если время вышло
                        if (this.timeLeft <= 0L) {

                            // Воспроизводим звук окончания времени
                            HugoBDF2.instance().playSound(9);

                            // Помечаем все предметы как неактивные
                            if (this.goodies != null) {
                                for (int i = 0; i < this.goodies.length; i++) {
                                    this.goodies[i].state = 0;
                                }
                            }

                            // Меняем поведение всех врагов
                            if (this.npcs != null) {
                                for (int i = 0; i < this.npcs.length; i++) {
                                    this.npcs[i].frozen = true;
                                }
                            }

                            // Сбрасываем таймер в 0
                            this.timeLeft = 0L;
                        }
                    }
                }
            } else {
                // Открыто меню: время не идет
                this.lastFrameTime = System.currentTimeMillis() >> 1;
                this.frameDelta = 0L;

                // Чит-код для добавления жизни
                if (HugoBDF2.wasSequence(this.cheatScoreSeq)) {
                    // Lives are capped at 99 by this path; applyGoodie's +1 has no cap.
                    if (GameManager.livesLeft < 99) {
                        GameManager.livesLeft++;
                    }
                    HugoBDF2.clearKeys();
                }

                // Чит-код для установки времени в 99 секунд
                if (HugoBDF2.wasSequence(this.cheatTimeSeq)) {
                    this.timeLeft = 99000L;
                    HugoBDF2.clearKeys();
                }

                // Чит-код для перехода на следующий уровень
                if (HugoBDF2.wasSequence(this.cheatResetSeq)) {
                    this.restartPending = true;
                    HugoBDF2.clearKeys();
                    GameManager.setMenuMode(false);
                }

                // Чит-код для получения 1000 очков
                if (HugoBDF2.wasSequence(cheatPointsSeq)) {
                    GameManager.score = GameManager.score + 1000;

                    HugoBDF2.clearKeys();
                }
            }
        }

        // ==================== АНИМАЦИЯ АЛМАЗА ====================

        // Уменьшаем таймер
        this.blinkTimer = this.blinkTimer - 1;

        // Если таймер истек, сбрасываем анимацию алмаза
        if (this.blinkTimer < 0) {
            this.diamondFrame = 0;
            // Gives a random 0..63 wait before the next diamond shine; nextInt may be negative,
            // and the mask still gives 0..63.
            this.blinkTimer = (10 + HugoBDF2.random.nextInt()) & 63;
        }

        // ==================== ОБНОВЛЕНИЕ КАМЕРЫ ====================

        // Обновляем камеру, если не открыто меню
        if (!GameManager.pendingMenu) {
            updateCamera();

            if (this.recentering && isPlayerOnScreen()) {
                this.recentering = false;
            }
        }

        // ==================== ПРОВЕРКА СМЕРТИ ИГРОКА ====================

        if ((!this.demoMode) && (!GameManager.pendingMenu) &&
                (this.player.getState() == Actor.STATE_CAUGHT)) {
            this.deathCountdown = this.deathCountdown - 1;

            if (this.deathCountdown < 0) {
                GameManager.livesLeft = GameManager.livesLeft - 1;

                // The game ends only after lives go below zero, so 0 lives still allows one more
                // try.
                if (GameManager.livesLeft < 0) {

                    return GameManager.STATE_MENU;
                }
                // жизни еще есть - перезапускаем уровень
                resetLevel();
            }
        }

        // Возвращаем "продолжить игру"
        return GameManager.STATE_GAME;
    }

    // ==================== ОТРИСОВКА ИГРОВОЙ СЦЕНЫ ====================

    public void render(Graphics graphics) {

        this.frameCounter++;

        // Если нет графики или ресурсы не загружены
        if (graphics == null || !this.loaded) {
            return;
        }

        // Устанавливаем область отсечения
        graphics.setClip(0, 0, KSprite.screenWidth, KSprite.screenHeight);

        // Получаем текущую позицию камеры (сдвигаем на 8 бит для конвертации в пиксели)
        int cameraX = this.cameraPos[0] >> 8;
        int cameraY = this.cameraPos[1] >> 8;

        int startOffsetX =
                cameraX % this.bgTileSprite.width;  // смещение фонового тайла по x
        int startOffsetY =
                cameraY % this.bgTileSprite.height; // смещение фонового тайла по y
        int columns = (KSprite.screenWidth / this.bgTileSprite.width) + 2;  // сколько столбцов тайлов рисовать
        int rows = (KSprite.screenHeight / this.bgTileSprite.height) + 2;   // сколько строк тайлов рисовать

        // Отрисовка фоновых тайлов
        for (int row = 0; row < rows; row++) {
            int y = row * this.bgTileSprite.height -
                    startOffsetY;

            for (int col = 0; col < columns; col++) {
                int x = col * this.bgTileSprite.width -
                        startOffsetX;
                this.bgTileSprite
                        .setPosition(x, y);
                this.bgTileSprite.paint(graphics);
            }
        }

        // ========== ОТРИСОВКА ДЕКОРАТИВНЫХ ЭЛЕМЕНТОВ ==========
        // Статические декоративные элементы (один кадр)

        if (this.ornamentPositions != null) {
            for (int i = 0; i < this.ornamentPositions.length; i++) {

                // Bit 24 selects the sprite; static ornaments are drawn before platforms and
                // animated ones after spawners, so the order sets layering.
                int spriteIndex = this.ornamentPositions[i] >> 24 & 0x1;
                if (ornamentSprites[spriteIndex].frameCount > 1) // анимированные рисуются позже
                {
                    continue;
                }
                int x = (this.ornamentPositions[i] & 0xFFF) - cameraX;
                int y = (this.ornamentPositions[i] >> 12 & 0xFFF) - cameraY;
                this.ornamentSprites[spriteIndex].setPosition(x, y);
                this.ornamentSprites[spriteIndex].setFrame(0);
                this.ornamentSprites[spriteIndex].paint(graphics);
            }
        }

        // ========== ОТРИСОВКА ПЛАТФОРМ ==========
        if (this.platformLabels != null) {
            for (int i = 0; i < this.platformLabels.length; i++) {
                int x = (this.platformLabels[i] & 0xFFF) - cameraX;
                int y = (this.platformLabels[i] >> 12 & 0xFFF) - cameraY;
                int labelIndex = this.platformLabels[i] >> 24 & 0xFF;

                graphics.drawImage(this.labelImages[labelIndex], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // ========== ОТРИСОВКА СПАВНЕРОВ ==========
        if (this.spawnerPositions != null) {
            for (int i = 0; i < this.spawnerPositions.length; i++) {
                int x = (this.spawnerPositions[i] & 0xFFF) - cameraX;
                int y = (this.spawnerPositions[i] >> 12 & 0xFFF) - cameraY;

                if (this.spawnerPhase[i] < 256) // циклическое мигание
                {
                    this.spawnerBlinkSprite.setFrame(
                            (this.spawnerPhase[i] & 0xFF) % this.spawnerBlinkSprite.frameCount);
                    this.spawnerBlinkSprite.setPosition(x, y);
                    this.spawnerBlinkSprite.paint(graphics);
                } else {
                    int frame = this.spawnerPhase[i] & 0xFF;

                    if (frame >= this.spawnerOpenSprite.frameCount) {
                        frame = this.spawnerOpenSprite.frameCount - 1;
                    }
                    this.spawnerOpenSprite.setFrame(frame);

                    this.spawnerOpenSprite.setPosition(x, y);
                    this.spawnerOpenSprite.paint(graphics);
                }
            }
        }

        // ========== ОТРИСОВКА ДЕКОРАТИВНЫХ ЭЛЕМЕНТОВ ==========
        // Анимированные декоративные элементы
        if (this.ornamentPositions != null) {
            for (int i = 0; i < this.ornamentPositions.length; i++) {
                int spriteIndex = this.ornamentPositions[i] >> 24 & 0x1;
                if (ornamentSprites[spriteIndex].frameCount <= 1) {
                    continue;
                }
                int x = (this.ornamentPositions[i] & 0xFFF) - cameraX;
                int y = (this.ornamentPositions[i] >> 12 & 0xFFF) - cameraY;
                this.ornamentSprites[spriteIndex].setPosition(x, y);
                // Animated ornaments change frame every second render.
                this.ornamentSprites[spriteIndex].setFrame((this.frameCounter >> 1) % this.ornamentSprites[spriteIndex].frameCount);
                this.ornamentSprites[spriteIndex].paint(graphics);
            }
        }

        // ========== ОТРИСОВКА КИКУ ==========
        if ((this.kikuTrappedSprite != null) && (this.kikuFreeSprite != null) && (this.kikuDanceSprite != null)) {
            int x = this.kikuStartPos[0] - cameraX;
            int y = this.kikuStartPos[1] - cameraY;

            switch (this.kikuState) {

                case 0:
                    // The trapped Kiku shows frame 1 for 3 of every 32 renders.
                    if ((this.frameCounter & 0x1F) > 28) {
                        this.kikuTrappedSprite.setFrame(1);
                    } else {
                        this.kikuTrappedSprite.setFrame(0);
                    }
                    this.kikuTrappedSprite.setPosition(x, y - this.kikuTrappedSprite.height);
                    this.kikuTrappedSprite.paint(graphics);
                    break;

                case 1:
                    this.kikuFreeSprite
                            .setFrame((this.kikuFrame >> 1) % this.kikuFreeSprite.frameCount);
                    this.kikuFreeSprite.setPosition(x, y - this.kikuFreeSprite.height);
                    this.kikuFreeSprite.paint(graphics);
                    break;

                case 2:
                    this.kikuDanceSprite
                            .setFrame((this.kikuFrame >> 1) % this.kikuDanceSprite.frameCount);
                    this.kikuDanceSprite.setPosition(x, y - this.kikuDanceSprite.height);
                    this.kikuDanceSprite.paint(graphics);
                    break;

                default:
                    break;
            }
        }

        if (this.ladderPositions != null) {
            for (int i = 0; i < this.ladderPositions.length; i++) {
                int x = (this.ladderPositions[i] & 0xFFF) - cameraX;
                int y = (this.ladderPositions[i] >> 12 & 0xFFF) - cameraY;
                // Any bit in the top byte marks a half ladder; the loader sets only bit 24.
                if ((this.ladderPositions[i] & 0xFF000000) == 0) {
                    this.ladderSprite.setPosition(x, y);
                    this.ladderSprite.paint(graphics);
                } else {
                    this.ladderHalfSprite.setPosition(x, y);
                    this.ladderHalfSprite.paint(graphics);
                }
            }
        }

        if (this.goodies != null) {
            for (int i = 0; i < this.goodies.length; i++) {
                if (this.goodies[i] != null) {
                    this.goodies[i].render(graphics, this);
                }
            }
        }

        if (this.droppedGoodies != null) {
            for (int i = 0; i < this.droppedGoodies.length; i++) {
                if (this.droppedGoodies[i] != null) {
                    this.droppedGoodies[i].render(graphics, this);
                }
            }
        }

        if (this.npcs != null) {
            for (int i = 0; i < this.npcs.length; i++) {
                this.npcs[i].render(graphics, this);
            }
        }

        if (this.player != null) {
            this.player.render(graphics, this);
        }

        if (this.whiplashActive) {
            this.whiplashSprite.setPosition(this.whiplashPos[0] - cameraX, this.whiplashPos[1] - cameraY);
            this.whiplashSprite.setFrame(this.whiplashFrame++);
            if (this.whiplashFrame >= this.whiplashSprite.frameCount) {
                this.whiplashActive = false;
            }
            this.whiplashSprite.paint(graphics);
        }

        // ========== HEAD UP DISPLAY ==========
        if (!this.demoMode) {
            graphics.setFont(HugoBDF2.font(4));
            graphics.setClip(0, 0, HugoBDF2.screenWidth, HugoBDF2.screenHeight);
            graphics.setColor(3158064);
            int screenDiff = HugoBDF2.screenHeight - KSprite.screenHeight;
            // The HUD strip is the area between the game view height and the full screen height.
            graphics.fillRect(0, HugoBDF2.screenHeight - screenDiff, HugoBDF2.screenWidth, screenDiff);
            graphics.setColor(16777215);
            graphics.drawString("Очки", 5, HugoBDF2.screenHeight - screenDiff + 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(GameManager.score + "", 5, HugoBDF2.screenHeight - screenDiff + 15, Graphics.LEFT | Graphics.TOP);

            if (this.diamondSprite != null) {
                this.diamondFrame++;
                // The diamond frame advances every second render; the shine stops on frame 0 until
                // blinkTimer restarts it.
                int x = this.diamondFrame >> 1;

                if (x >= this.diamondSprite.frameCount) {
                    x = 0;
                }

                this.diamondSprite.setFrame(x);

                this.diamondSprite.setPosition(hudDiamondX,
                        HugoBDF2.screenHeight - screenDiff + ((screenDiff - this.scoreLivesSprite.height) >> 1));
                this.diamondSprite.draw(graphics);
            }

            if (this.scoreLivesSprite != null) {
                this.scoreLivesSprite.setPosition(hudScoreX,
                        HugoBDF2.screenHeight - screenDiff + ((screenDiff - this.scoreLivesSprite.height) >> 1));
                this.scoreLivesSprite.draw(graphics);
            }

            if (this.scoreTimeSprite != null) {
                this.scoreTimeSprite.setPosition(hudTimeX,
                        HugoBDF2.screenHeight - screenDiff + ((screenDiff - this.scoreTimeSprite.height) >> 1));
                this.scoreTimeSprite.draw(graphics);
            }

            graphics.drawString(GameManager.livesLeft + "", hudScoreX + 20, HugoBDF2.screenHeight - screenDiff + 10, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(this.timeLeft / 1000L + "", hudTimeX + 22, HugoBDF2.screenHeight - screenDiff + 10, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(GameManager.bonusCounter + "", hudDiamondX + hudSpacing, HugoBDF2.screenHeight - screenDiff + 10, Graphics.LEFT | Graphics.TOP);

        }
    }


    public void updateCamera() {
        if (this.player != null) {
            if (this.levelCleared) {
                cameraTarget[0] = kikuStartPos[0] << 8;
                cameraTarget[1] = kikuStartPos[1] << 8;

            } else {
                player.copyPosition(cameraTarget);
            }
            // Subtracting origin << 7 (half the origin in 8.8) offsets the target so the followed
            // point is not at the top-left corner.
            cameraTarget[0] -= HugoBDF2.originX << 7;
            cameraTarget[1] -= HugoBDF2.originY << 7;
            this.cameraTargetSet = true;

        }
        if (this.demoMode) {
            demoSwitchTimer--;
            if (demoSwitchTimer < 0) {
                demoSwitchTimer = 100;
                do {
                    demoTargetIndex++;
                    // Walks to the next non-null enemy and wraps around. With no enemy, npcs[0] is
                    // read out of bounds on an empty array.
                    if (demoTargetIndex >= npcs.length) {
                        demoTargetIndex = 0;
                    }
                } while (npcs[demoTargetIndex] == null);
            }

            npcs[demoTargetIndex].copyPosition(cameraTarget);

            cameraTarget[0] -= HugoBDF2.originX << 7;
            cameraTarget[1] -= HugoBDF2.originY << 7;
            // In demo mode the view is raised a further 100 px above the enemy.
            cameraTarget[1] -=  100 << 7;
            cameraTargetSet = true;
        }

        if (this.cameraTargetSet) {
            // Accelerates by 64/256 = a quarter of the remaining distance, then clamps to ±1024 (4
            // px in 8.8 fixed point).
            int totalDeltaX = (cameraTarget[0] - cameraPos[0])* (scrollFactor) >> 8;
            int totalDeltaY = (cameraTarget[1] - cameraPos[1])* (scrollFactor) >> 8;

            if (totalDeltaX < -maxScrollDelta) {
                totalDeltaX = -maxScrollDelta;
            }
            if (totalDeltaX > maxScrollDelta) {
                totalDeltaX = maxScrollDelta;
            }
            if (totalDeltaY < -maxScrollDelta) {
                totalDeltaY = -maxScrollDelta;
            }
            if (totalDeltaY > maxScrollDelta) {
                totalDeltaY = maxScrollDelta;
            }

            cameraVelocity[0] += totalDeltaX;
            cameraVelocity[1] += totalDeltaY;

            // Damping keeps 160/256 of the velocity each frame, which stops the camera oscillating
            // around the target.
            cameraVelocity[0] -= (cameraVelocity[0] * 96) >> 8;
            cameraVelocity[1] -= (cameraVelocity[1] * 96) >> 8;

            if (cameraVelocity[0] < -maxScrollSpeed) {
                cameraVelocity[0] = -maxScrollSpeed;
            }
            if (cameraVelocity[0] > maxScrollSpeed) {
                cameraVelocity[0] = maxScrollSpeed;
            }
            if (cameraVelocity[1] < -maxScrollSpeed) {
                cameraVelocity[1] = -maxScrollSpeed;
            }
            if (cameraVelocity[1] > maxScrollSpeed) {
                cameraVelocity[1] = maxScrollSpeed;
            }
            cameraPos[0] += cameraVelocity[0];
            cameraPos[1] += cameraVelocity[1];

            if (cameraPos[0] < 0) {
                cameraPos[0] = 0;
                cameraVelocity[0] = 0;
            }
            // The x range is the map width 36*12 = 432 px minus the screen width.
            if ((cameraPos[0] >> 8) > mapColumns * 12 - KSprite.screenWidth) {
                cameraPos[0] = (mapColumns * 12 - KSprite.screenWidth) << 8;
                cameraVelocity[0] = 0;
            }
            if (cameraPos[1] < 0) {
                cameraPos[1] = 0;
                cameraVelocity[1] = 0;
            }
            // The y limit uses 20 px per row (21*20 = 420), matching the 420 px bound in
            // snapToPlatform rather than 12 px tiles.
            if ((cameraPos[1] >> 8) > mapRows * 20 - KSprite.screenHeight) {
                cameraPos[1] = (mapRows * 20 - KSprite.screenHeight) << 8;
                cameraVelocity[1] = 0;
            }

        }

        scrollPixels[0] = cameraPos[0] >> 8;
        scrollPixels[1] = cameraPos[1] >> 8;
    }


    // ==================== УДАР КНУТОМ ====================

    // Бьет кнутом ближайшего (по X) отмеченного врага
    private void launchNearestNpc() {
        // Enemies 1000 px or more away horizontally are never chosen, though the map is only 432
        // px wide.
        int minDistance = 1000;  // Начальное минимальное расстояние
        int nearestIndex = -1;   // Индекс ближайшего врага
        for (int j = 0; j < npcs.length; j++) {
            // Отмеченные враги, еще не в состоянии 64
            if ((npcs[j].targeted)
                    && npcs[j].getState() != Actor.STATE_IMMOBILISED) {
                // Расстояние до игрока по X
                int dist = Math.abs(((player.position()[0] - this.npcs[j].position()[0]) >> 8));
                if (dist < minDistance) {
                    nearestIndex = j;
                    minDistance = dist;
                }
            }
        }

        if ((nearestIndex != -1) && (npcs[nearestIndex].getState() != Actor.STATE_IMMOBILISED)) {

            // Второй удар переводит врага в состояние 64, первый - в 32
            if (npcs[nearestIndex].getState() == Actor.STATE_STUNNED) {
                npcs[nearestIndex].setState(Actor.STATE_IMMOBILISED);
            } else {
                npcs[nearestIndex].setState(Actor.STATE_STUNNED);
            }

            // Отбрасываем врага от игрока
            if ((this.player.position()[0] - this.npcs[nearestIndex].position()[0]) < 0) {
                // The push is away from the player: the enemy is to the right when player minus
                // enemy is negative.
                npcs[nearestIndex].setVelocityX(1 << 10);
            } else {
                npcs[nearestIndex].setVelocityX(-1 << 10);
            }

            // Запускаем анимацию кнута
            startWhiplash(npcs[nearestIndex].position());

            // Blocks handleCollision from marking further enemies.
            player.flagged = true;

            // Воспроизводим звук кнута
            HugoBDF2.instance().playSound(6);
        }
    }


    // ==================== ОБНОВЛЕНИЕ СПАВНЕРОВ ====================

    private void updateSpawners() {
        if ((this.npcs != null) && (this.player != null)) {
            for (int i = 0; i < this.npcs.length; i++) {
                // Неактивный враг, еще не отправленный в спавнер
                if ((!this.npcs[i].active)
                        && (this.npcs[i].getState() != Actor.STATE_LEAVING_SPAWNER)
                        && (this.npcs[i].getState() != Actor.STATE_IN_SPAWNER)) {

                    if (hasActiveGoodies()) {
                        if (this.spawnerPositions != null) {
                            int bestIndex = -1;       // Индекс лучшего спавнера
                            int minDist = 9999999;    // Минимальное расстояние
                            int spawnX = 0;           // X позиция спавна
                            int spawnY = 0;           // Y позиция спавна

                            // Ищем ближайший к игроку свободный спавнер
                            for (int j = 0; j < this.spawnerPositions.length; j++) {
                                if (this.spawnedNpcs[j] == null) {
                                    int spawnerX = this.spawnerPositions[j] & 4095;
                                    int spawnerY = this.spawnerPositions[j] >> 12 & 4095;

                                    int dx = (this.player.position()[0] >> 8) - spawnerX;
                                    int dy = (this.player.position()[1] >> 8) - spawnerY;
                                    // Squared distance avoids a square root; with a 432x420 map it
                                    // stays far below the 9999999 start.
                                    int distSq = dx * dx + dy * dy;  // Квадрат расстояния

                                    if (distSq < minDist) {
                                        spawnX = spawnerX + (this.spawnerBlinkSprite.width >> 1);  // Центр спрайта
                                        spawnY = spawnerY + this.spawnerBlinkSprite.height;        // Нижняя часть
                                        minDist = distSq;
                                        bestIndex = j;
                                    }
                                }
                            }

                            // Если нашли подходящий спавнер
                            if (bestIndex != -1) {
                                spawnerPhase[bestIndex] = 0;
                                this.spawnedNpcs[bestIndex] = this.npcs[i];
                                this.npcs[i].setState(Actor.STATE_IN_SPAWNER);
                                // Spawn point is the bottom centre of the spawner sprite, stored
                                // in 8.8 fixed point.
                                this.npcs[i].setPosition(spawnX << 8, spawnY << 8);
                            }
                        }
                    }
                }
            }
        }

        // Обновляем анимацию занятых спавнеров
        if (this.spawnerPositions != null) {
            for (int i = 0; i < this.spawnerPositions.length; i++) {
                if (this.spawnedNpcs[i] != null) {
                    if (this.spawnerPhase[i] < 256) {
                        // Мигание
                        this.spawnerPhase[i]++;
                        // Blinking lasts six ticks per blink frame, then jumps to 256, the open
                        // phase.
                        if (this.spawnerPhase[i] >= this.spawnerBlinkSprite.frameCount * 6) {
                            this.spawnerPhase[i] = 256;  // Переходим к открытию
                        }
                    } else if (this.spawnerPhase[i] < 512) {
                        // Открытие спавнера
                        this.spawnerPhase[i]++;

                        // Спавнер открылся - выпускаем врага
                        if ((this.spawnerPhase[i] & 0xFF) == this.spawnerOpenSprite.frameCount) {
                            this.spawnedNpcs[i].setState(Actor.STATE_LEAVING_SPAWNER);
                        }

                        // Враг вышел - переходим к закрытию
                        if ((this.spawnedNpcs[i].getState() != Actor.STATE_LEAVING_SPAWNER)
                                && (this.spawnedNpcs[i].getState() != Actor.STATE_IN_SPAWNER)) {
                            this.spawnerPhase[i] = (this.spawnerOpenSprite.frameCount - 1) + 512;
                        }
                    } else {
                        // Закрытие спавнера
                        this.spawnerPhase[i]--;

                        if (this.spawnerPhase[i] < 512) {
                            this.spawnerPhase[i] = 0;       // Сбрасываем фазу
                            this.spawnedNpcs[i] = null;     // Освобождаем спавнер
                        }
                    }
                }
            }
        }
    }

    // ==================== СПАСЕНИЕ КИКУ (когда уровень пройден) ====================

    private void updateRescue() {

        // Ждем, пока камера дойдет до Кику
        if (this.levelCleared && isPlayerOnScreen()) {

            tickTimer();  // Переводим оставшееся время в очки

            // Стадия освобождения Кику
            if (this.kikuState == 1) {
                this.kikuFrame++;

                // Анимация освобождения завершена
                if ((this.kikuFrame >> 1) >= this.kikuFreeSprite.frameCount) {
                    this.kikuState = 2;                              // Переходим к стадии танца
                    HugoBDF2.instance().playSound(false, 3);
                    this.kikuFrame = 0;
                }
            }
            else {
                // Стадия танца Кику
                if (this.kikuState == 2) {
                    this.kikuFrame++;

                    // Анимация танца проиграна 16 раз
                    if ((this.kikuFrame >> 1) >= (this.kikuDanceSprite.frameCount << 4)) {
                        this.levelComplete = true;      // Переход на следующий уровень
                    }
                }
            }
        }
    }

    // ==================== НАЧИСЛЕНИЕ ОЧКОВ ЗА ВРЕМЯ ====================

    // Переводит оставшееся время в очки, когда уровень пройден
    private void tickTimer() {
        this.scoreTickCounter++;

        // Каждые 2 вызова снимаем 1 секунду и добавляем 5 очков
        if ((this.scoreTickCounter > 1) && (!this.timerRunning) && (this.timeLeft > 0L)) {
            this.scoreTickCounter = 0;
            this.timeLeft -= 1000L;

            // Only a full second scores; a partial remainder is dropped to 0 without points.
            if (this.timeLeft >= 0L) {
                GameManager.score += 5;
            } else {
                this.timeLeft = 0L;      // Обнуляем время если отрицательное
            }
        }
    }

    // ==================== ПРОВЕРКА НАЛИЧИЯ АКТИВНЫХ ПРЕДМЕТОВ ====================

    public boolean hasActiveGoodies() {
        if (this.goodies != null) {
            for (int i = 0; i < this.goodies.length; i++) {
                if ((this.goodies[i] != null) && (this.goodies[i].state != 0)) {
                    return true;  // Есть активные предметы
                }
            }
            return false;
        }
        return false;
    }

    // ==================== ВЫБОР ПРЕДМЕТА В ФОКУСЕ ====================

    // Переводит в состояние фокуса активный предмет с наименьшим значением distance
    public boolean focusNearestGoodie() {
        System.out.println("setDiamondFocus()");

        int minDistance = 1000;
        int nearestIndex = -1;

        if (this.goodies != null) {
            for (int i = 0; i < this.goodies.length; i++) {
                // Only goodies with distance below 1000 can take focus; on equal distances the
                // first wins.
                if ((this.goodies[i] != null) && (this.goodies[i].distance < minDistance) &&
                        (this.goodies[i].state != 0)) {
                    minDistance = this.goodies[i].distance;
                    nearestIndex = i;
                }
            }
        }

        System.out.println("goodieIndex=" + nearestIndex);

        if (nearestIndex != -1) {
            // Setting state 2 doubles the kind-5 reward in applyGoodie.
            this.goodies[nearestIndex].state = 2;  // Устанавливаем фокус
            return true;
        }

        return false;  // Активных предметов нет
    }

    // ==================== ЗАПУСК АНИМАЦИИ УДАРА КНУТОМ ====================

    private void startWhiplash(int[] targetPos) {
        if (!this.whiplashActive) {
            this.whiplashActive = true;
            // Центрируем анимацию над целью
            this.whiplashPos[0] = (targetPos[0] >> 8) - (this.whiplashSprite.width >> 1);
            this.whiplashPos[1] = (targetPos[1] >> 8) - 19 - (this.whiplashSprite.height >> 1);
            // The frame advances in render, which turns whiplashActive off after the last frame.
            this.whiplashFrame = 0;
        }
    }


    // Проверяет, подошла ли камера к цели ближе чем на половину экрана
    private boolean isPlayerOnScreen() {
        int deltaX = Math.abs(this.cameraTarget[0] - this.cameraPos[0]) >> 8;
        int deltaY = Math.abs(this.cameraTarget[1] - this.cameraPos[1]) >> 8;

        // True once the camera is within half a screen of its target on both axes. This ends
        // recentering and starts the Kiku rescue.
        if ((deltaX < KSprite.screenWidth >> 1) && (deltaY < KSprite.screenHeight >> 1)) {
            return true;
        }
        return false;
    }

    // Ищет Y-координату ближайшей платформы ('=' или 'H') в столбце x, начиная с ряда клетки y.
    public int findFloorY(int x, int y) {
        // Snaps y to the platform row of its own band, e.g. y=4 gives 3+2=5. The scan then steps
        // down one band at a time, so the first platform at or below the tile wins.
        int startRow = (y - (y % this.rowsPerBand)) + 2;

        for (int opRow = startRow; opRow < mapRows; opRow += this.rowsPerBand) {
            // The row band is fixed at 3 rows, and the third row (index 2, 5, 8, ...) is always
            // the platform row of that band.
            char tile = charAt(x, opRow);
            if ((tile == '=') || (tile == 'H'))  {
                // Platform surface is 48 px below the band top, with bands 60 px tall: opRow 5 is
                // band 1, giving y 108. Returns -1 when the column has no platform below, and
                // callers must handle that.
                return 48 + (bandPixelHeight * (opRow / rowsPerBand));
            }
        }
        return -1;
    }

    // Возвращает Y поверхности платформы в ряду позиции (x, y в формате с 8 битами дробной части) или -1.
    public int findLadderY(int x, int y) {
        char tile = ' ';
        int ladderXCheck = x >> 8;
        // Input is fixed point with 8 fractional bits; band = pixel y / 60. A column of 36 or more
        // reads as empty and returns -1, but a negative x or a band past 6 is not checked.
        int bandIndex = (y >> 8) / 60;
        int rowIndex = (bandIndex * 3) + 2;
        int colIndex = ladderXCheck / 12;

        if (colIndex < 36) {
            tile = charAt(colIndex, rowIndex);
        }

        if ((tile != '=') && (tile != 'H')) {
            return -1;
        }
        return  48 + (bandIndex * 60);
    }


    // Переводит позицию в пикселях (с 8 битами дробной части) в клетку (столбец и строку)
    public int locateTile(int[] location, int[] tileCoords) {
        // Parsed as (location[1] / 60) >> 8, which equals pixelY / 60 for non-negative values.
        int bandIndex = location[1] / bandPixelHeight >> 8;
        // 12 * 5 is the same 60-pixel band height as bandPixelHeight.
        int bandTopY = bandIndex * 12 * 5;      // верх ряда
        int localY = (location[1] - (bandTopY << 8)) >> 8;  // y внутри ряда
        int rowWithinBand = 0;
        // Strict comparisons mean localY 24 still belongs to row 0 and 48 to row 1; the row
        // changes only past each offset.
        if (localY > rowOffsets[1]) {
            rowWithinBand++;
        }

        if (localY > rowOffsets[2]) {
            rowWithinBand++;
        }
        tileCoords[0] = (location[0] >> 8) / 12;
        tileCoords[1] = (bandIndex * 3) + rowWithinBand;
        return bandIndex;   // возвращает номер ряда
    }

    public int getRowBand(int[] currPos) {
        return (currPos[1] >> 8) / bandPixelHeight;
    }

    // Возвращает тайл в клетке или '\0' за пределами карты
    public char tileAt(int col, int row) {
        if ((col < 0) || (col >= mapColumns) || (row < 0) || (row >= mapRows)) {
            return '\000';
        }
        return charAt(col, row);
    }

    public void tileToPixel(int col, int row, int[] point) {
        int band = row / 3;
        int currRow = row % 3;
        point[0] = col * 12;
        // Rows inside a band sit at 0, 24 and 48 px, so row 5 (band 1, row 2) maps to y 108, which
        // is the platform surface that findFloorY returns.
        point[1] = band * 60 + rowOffsets[currRow];
    }

    /**
     * Calculates the X-position of the left edge of the given tile column
     * @param col int the column whose X position we want to know
     * @return int the X position in pixels
     */
    public int tileToPixelX(int col) {
        return 12 * col;
    }

    // Ставит персонажа на платформу под ним, если он опустился ниже ее поверхности. Returns true if found.
    public boolean snapToPlatform(int[] currPos, int[] lastPos, int horizontalWiggle, int charWidth) {

        // Calculate the player's left and right bounds in pixels
        int playerLeftX = (currPos[0] >> 8) - (charWidth >> 1);
        int playerRightX = playerLeftX + charWidth;
        int lastPixY = lastPos[1] >> 8;  // Y на предыдущем шаге
        int currPixY = currPos[1] >> 8;
        // Удерживаем персонажа в пределах карты
        if (playerLeftX < 0) {
            // Clamps so the left edge sits at x 0: charWidth << 7 is (charWidth/2) in 8.8 fixed
            // point.
            currPos[0] = charWidth << 7;
        }
        if (playerRightX > 432) {
            // 13824 * 8 is 432 << 8, the map width of 36*12 in fixed point, so the right edge
            // lands on x 432.
            currPos[0] = 13824 * 8 - (charWidth << 7);
        }
        if (currPixY > 420) {
            // 13440 * 8 is 420 << 8, the same 420 px limit tested just above.
            currPos[1] = 13440 * 8;
        }

        int rightBound = 32;
        int leftBound = 32;

        int bandIndex = currPixY / bandPixelHeight;   // ряд, в котором находится персонаж
        int floorY = bandIndex * bandPixelHeight + 48;  // поверхность платформ этого ряда

        // Только если на предыдущем шаге персонаж был не ниже поверхности
        if (lastPixY <= floorY) {
            int tileY = bandIndex * 3 + 2;  // строка платформ этого ряда
            // Band 7 and beyond has no platform row in the 21-row map; this guard keeps charAt in
            // range.
            if (tileY < mapRows) {
                // Вычисляем диапазон колонок, покрываемых персонажем
                int tileStartX = playerLeftX / tileWidth;
                int tileEndX = playerRightX / tileWidth;

                for (int col = tileStartX; (col <= tileEndX) && (col < mapColumns); col++) {
                    char t = charAt(col, tileY);
                    if (t == '=') {
                        if (currPixY > floorY) {
                            currPos[1] = floorY << 8;
                            return true;
                        }
                    } else if (t == 'H' && currPixY > floorY && col + 1 < mapColumns
                            && charAt(col + 1, tileY) == '=') {
                        currPos[1] = floorY << 8;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public boolean overlaps(int[] a, int[] aBox, int[] b, int[] bBox) {
        // Calculate the sum of the box dimensions
        int totalWidth = aBox[0] + bBox[0];
        int totalHeight = aBox[1] + bBox[1];

        // Calculate the absolute difference between the centers
        int diffX = Math.abs(a[0] - b[0]);
        int diffY = Math.abs(a[1] - b[1]);

        // Collision exists if the distance is less than the total dimensions
        if ((diffX < totalWidth) && (diffY < totalHeight)) {
            // Boxes are half-sizes around centres; strict less-than means objects that only touch
            // edges do not overlap.
            return true;
        }

        return false;
    }

    // bounceOffWalls: checks an object at charPos (pixels) with half-size charBox against the level
    // borders and shifts both position arrays (charVel, goodieVel; 8 fractional bits) back inside.
    // Returns the wall side (1: left, 2: right) or 0 if no horizontal wall was touched.
    public int bounceOffWalls(int[] charPos, int[] charBox, int[] charVel, int[] goodieVel) {
        // Compute the object's horizontal and vertical boundaries:
        int left = charPos[0] - charBox[0];
        int right = charPos[0] + charBox[0];
        int top = charPos[1] - charBox[1];
        int bottom = charPos[1] + charBox[1];

        // Границы области
        int maxLeft = mapColumns * 12;  // 36 * 12 = 432 пикселя
        // The vertical limit is 408 px, while snapToPlatform clamps y at 420.
        int maxTop = 408;

        // Верхняя и нижняя границы
        if (top <= 0) {
            // top is zero or negative here, so subtracting it pushes both positions down by |top|
            // pixels in 8.8 fixed point.
            charVel[1] -= top << 8;
            goodieVel[1] -= top << 8;
        } else if (bottom >= maxTop) {
            charVel[1] -= (bottom - maxTop) << 8;
            goodieVel[1] -= (bottom - maxTop) << 8;
        }

        // Левая и правая границы
        if (left <= 0) {
            charVel[0] -= (left << 8);
            // Shift binds looser than minus: ((v >> 8) - left) << 8, which drops the fractional
            // bits of goodieVel, unlike the charVel line above.
            goodieVel[0] = (goodieVel[0] >> 8) - left << 8;
            return 1;
        } else {
            if (right >= maxLeft) {
                charVel[0] -= (right - maxLeft) << 8;
                // Same precedence as on the left side: the integer part is shifted back by the
                // overshoot and the fraction is cleared.
                goodieVel[0] = (goodieVel[0] >> 8) - (right - maxLeft) << 8;
                return 2;
            }
        }
        return 0;
    }

    // Применяет эффект собранного предмета
    public void applyGoodie(Goodie goodie) {
        int soundID = 1;
        switch (goodie.kind) {
            case 0:
                // +1 к счетчику алмазов
                soundID = 2;
                ++GameManager.bonusCounter;
                break;

            case 1:
                soundID = 4;
                if (this.player != null)
                    bonusCollected = true;
                break;

            case 2:
                // Время уровня восстанавливается полностью
                soundID = 4;
                // Time is restored only while goodies remain, which keeps the refill from
                // affecting the score-for-time tally after clearing.
                if (hasActiveGoodies()) {
                    this.timeLeft = this.timeLimitSeconds * 1000L;
                    // Forces the next update to reset lastFrameTime, so the pickup frame does not
                    // subtract a stale delta.
                    this.firstFrame = true;
                }
                break;

            case 3:
                // +30 очков
                GameManager.score += 30;
                break;

            case 4:
                // +15 очков
                GameManager.score += 15;
                break;

            case 5:
                // +10 очков, +20 за предмет в фокусе
                if (goodie.state == 2) {
                    GameManager.score += 20;
                    soundID = 5;
                } else {
                    GameManager.score += 10;
                }
                // Cleared before focusNearestGoodie so the collected goodie cannot be picked again
                // as the focus.
                goodie.state = 0;
                // When no active goodie remains, the ending sound is chosen instead.
                if (!focusNearestGoodie()) soundID = 8;  // последний предмет собран
                break;

            case 6:
                // +1 жизнь
                soundID = 3;
                GameManager.livesLeft++;
                break;

            case 7:
                // +1000 очков
                soundID = 4;
                GameManager.score += 1000;
                break;

            case 8:
                // Все враги, кроме уже обездвиженных, переходят в состояние 32
                soundID = 4;
                if (npcs != null) {
                    for (int i = 0; i < npcs.length; i++) {
                        if (npcs[i].getState() != Actor.STATE_IMMOBILISED) {
                            npcs[i].setState(Actor.STATE_STUNNED);
                        }
                    }
                }
                break;

            case 9:
                soundID = 4;
                if (this.player != null)
                    specialCollected = true;
                break;

            default:
                break;
        }

        // Sound is skipped while painting is in progress.
        if (!HugoBDF2.instance().isPainting())
            HugoBDF2.instance().playSound(soundID);

        // Repeats the deactivation for every kind, so each goodie applies once.
        goodie.state = 0; // предмет больше не активен
    }

    /**
     * Handles a collision between an enemy and the player.
     * @param character the enemy
     * @param player the player
     */
    public void handleCollision(Actor character, Actor player) {
        // Враг обездвижен (64) и игрок не в состоянии 16: враг побежден и роняет предметы
        if (character.getState() == Actor.STATE_IMMOBILISED && player.getState() != Actor.STATE_WHIP) {
            HugoBDF2.instance().playSound(7);
            character.active = false;
            if (this.droppedGoodies != null) {
                // 0 or 1, so at most one or two goodies drop per defeat (count > maxGoodies stops
                // the loop), and never more than the enemy's ammo.
                int maxGoodies = HugoBDF2.random.nextInt() & 0x1;
                int count = 0;
                for (int j = 0; j < this.droppedGoodies.length; j++) {
                    if ((character.ammo > 0)
                            && (this.droppedGoodies[j] != null)
                            && (this.droppedGoodies[j].state == 0)) {

                        this.droppedGoodies[j].spawn(character.position());

                        // Пока на уровне есть предметы, выбираем случайный тип
                        if ((this.hasActiveGoodies())) {
                            int gift = 0;
                            // 8 bits from the random value. Only values above 128 (about half) try
                            // a special kind, and the value is then reduced to 0..63 for the bands
                            // below.
                            int roll = (HugoBDF2.random.nextInt() >> 4) & 0xFF;
                            if (roll > 128) {
                                roll &= 0x3F;

                                // Band 1..3 gives kind 1, once per life, and only until
                                // bonusCollected is set; value 0 falls through to an ordinary
                                // drop.
                                if (((roll > 0) && (roll < 4) && !bonusCollected && this.spawnAvailable1)) {
                                    gift = 1;
                                    this.spawnAvailable1 = false;
                                    this.droppedGoodies[j].kind = 1;
                                }

                                else if ((roll >= 4) && (roll < 8)) {
                                    gift = 1;
                                    this.droppedGoodies[j].kind = 2;
                                }
                                else if ((roll >= 8) && (roll < 16)) {
                                    gift = 1;
                                    this.droppedGoodies[j].kind = 7;
                                }
                                else if ((roll >= 16) && (roll < 20)) {
                                    gift = 1;
                                    this.droppedGoodies[j].kind = 8;
                                }
                                else if (((roll >= 20) && (roll < 24) && !specialCollected && this.spawnAvailable9)) {
                                    gift = 1;
                                    this.spawnAvailable9 = false;
                                    this.droppedGoodies[j].kind = 9;
                                }
                                else if (((roll >= 24) && (roll < 26) && this.spawnAvailable6)) {
                                    gift = 1;
                                    this.spawnAvailable6 = false;
                                    this.droppedGoodies[j].kind = 6;
                                } else gift = 0;
                            }
                            if (gift == 0) {  // особый предмет не выбран - выпадает обычный
                                // With no special kind, the low 6 bits split evenly between kind 4
                                // (+15) and kind 3 (+30). An unmatched value of 26..63 also
                                // reaches here.
                                if ((roll & 0x3F) < 32)
                                    this.droppedGoodies[j].kind = 4;
                                else {
                                    this.droppedGoodies[j].kind = 3;
                                }
                            }
                        } else {
                            // Once every level goodie is collected, drops are always kind 0, which
                            // only adds to the diamond counter.
                            this.droppedGoodies[j].kind = 0;
                        }

                        this.droppedGoodies[j].activate();

                        count++;
                        character.ammo--;

                        if (count > maxGoodies) {
                            return;
                        }
                    }
                }
                return;
            }
            return;
        }

        // Игрок в состоянии 16 и смотрит на врага: враг отмечается для удара
        if (player.getState() == Actor.STATE_WHIP && player.getCooldown() > 5) {
            int deltaX = player.position()[0] - character.position()[0];

            // Facing right with the enemy to the right (deltaX < 0), or facing left with it to the
            // left. player.flagged is set by launchNearestNpc, so one strike marks no new targets
            // until it is cleared.
            if (((player.facing == Actor.FACING_RIGHT) && (deltaX < 0)) || ((player.facing == Actor.FACING_LEFT) && (deltaX > 0))) {
                if (!player.flagged) {
                    character.targeted = true;
                }
                return;
            }
        }

        // Иначе игрок погибает, если враг не оглушен
        if (character.getState() != Actor.STATE_STUNNED && character.getState() != Actor.STATE_IMMOBILISED && player.getState() != Actor.STATE_CAUGHT) {
            player.setState(Actor.STATE_CAUGHT);
            HugoBDF2.instance().playSound(0);
        }
    }

    // Возвращает тайл в клетке (без проверки границ)
    private char charAt(int col, int row) {
        // Row stride is 36 because (row << 5) + (row << 2) = 32*row + 4*row; for example col 3,
        // row 2 reads index 75. No bounds check, so callers must keep col in 0..35 and row in
        // 0..20; tileAt is the checked variant.
        return this.tileMap[((row << 5) + (row << 2)) + col];
    }

    // Распаковывает данные уровня (RLE) в массив карты и читает количество объектов.
    private boolean readLevelData(int levelIdx) {
        // Level count is a little-endian 16-bit value in the first two bytes. If the index is out
        // of range, nothing is decoded and tileMap keeps the previous level.
        if (levelIdx < (short) ((GameManager.levelData[1] << 8) +
                (GameManager.levelData[0]))) { // количество уровней
            // Parsed as (1 + levelIdx) << 1, since + binds tighter than <<: level 0 reads its
            // offset at bytes 2..3, level 1 at 4..5, after the two-byte level count at 0..1.
            int curLevelOffset = 1 + levelIdx << 1;
            // The high byte is not masked with 0xFF, so offsets only decode correctly while that
            // byte stays below 0x80; the low byte is masked to avoid sign extension.
            int byteOffset = (GameManager.levelData[curLevelOffset+1] << 8)  // смещение данных уровня
                     + (GameManager.levelData[curLevelOffset] & 0xFF);
            int decodedCharPtr = 0;

            // Decoding stops once 761 chars are written. A repeat run is not clipped, so run
            // lengths in the data must not carry past mapDataSize or the array write overflows.
            while (decodedCharPtr < mapDataSize) {
                byte encByte = GameManager.levelData[byteOffset++];

                // Старший бит - признак повтора: младшие 7 бит задают число повторов следующего байта
                if ((encByte & 0x80) == 128) {
                    // Repeat count is 0..127; a count of 0 consumes the value byte but writes
                    // nothing.
                    byte repeatCount = (byte) (encByte & 0x7F);
                    byte t = GameManager.levelData[byteOffset++];
                    while (repeatCount-- > 0) {
                        this.tileMap[decodedCharPtr++] = (char) t;
                    }
                } else {
                    this.tileMap[decodedCharPtr++] = (char) encByte;
                }
            }

            // The seven counts follow the map data directly, so their order here must match the
            // level data layout. Each is a signed byte, so values above 127 would read as
            // negative.
            this.platformCount = GameManager.levelData[byteOffset++];
            this.ladderCount = GameManager.levelData[byteOffset++];
            this.bgTileCount = GameManager.levelData[byteOffset++];
            this.npcCount = GameManager.levelData[byteOffset++];
            this.goodieCount = GameManager.levelData[byteOffset++];
            this.spawnerCount = GameManager.levelData[byteOffset++];
            this.imageCount = GameManager.levelData[byteOffset++];

            return true;
        } else {
            return false;
        }
    }

}
