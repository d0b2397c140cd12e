package com.renbebex.assistant;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        public static int black = 0x7f050023;
        public static int card_bg = 0x7f05002e;
        public static int danger = 0x7f050033;
        public static int divider = 0x7f05005e;
        public static int node_back = 0x7f0502f0;
        public static int node_click = 0x7f0502f1;
        public static int node_delay = 0x7f0502f2;
        public static int node_goto = 0x7f0502f3;
        public static int node_if = 0x7f0502f4;
        public static int node_image = 0x7f0502f5;
        public static int node_input = 0x7f0502f6;
        public static int node_loop = 0x7f0502f7;
        public static int node_stop = 0x7f0502f8;
        public static int node_swipe = 0x7f0502f9;
        public static int primary = 0x7f0502fc;
        public static int primary_dark = 0x7f0502fd;
        public static int scrim = 0x7f050308;
        public static int success = 0x7f05030d;
        public static int text_main = 0x7f050314;
        public static int text_sub = 0x7f050315;
        public static int warning = 0x7f050318;
        public static int white = 0x7f050319;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_button = 0x7f070079;
        public static int bg_card = 0x7f07007a;
        public static int bg_card_flash = 0x7f07007b;
        public static int bg_crop_bar = 0x7f07007c;
        public static int bg_float_ball = 0x7f07007d;
        public static int bg_float_panel = 0x7f07007e;
        public static int ic_add = 0x7f07008c;
        public static int ic_album = 0x7f07008d;
        public static int ic_float_ball = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_pause = 0x7f0700a1;
        public static int ic_play = 0x7f0700a2;
        public static int ic_record = 0x7f0700a3;
        public static int ic_settings = 0x7f0700a5;
        public static int ic_shot = 0x7f0700a6;
        public static int ic_stop = 0x7f0700a7;
        public static int ic_task = 0x7f0700a8;
        public static int ic_template = 0x7f0700a9;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_delete_task = 0x7f08003c;
        public static int btnAccessibility = 0x7f080063;
        public static int btnAddNode = 0x7f080064;
        public static int btnAddSchedule = 0x7f080065;
        public static int btnBattery = 0x7f080066;
        public static int btnCapture = 0x7f080067;
        public static int btnClearLog = 0x7f080068;
        public static int btnCropClose = 0x7f080069;
        public static int btnCropReselect = 0x7f08006a;
        public static int btnCropSave = 0x7f08006b;
        public static int btnDeleteNode = 0x7f08006c;
        public static int btnDeleteTemplate = 0x7f08006d;
        public static int btnExportAll = 0x7f08006e;
        public static int btnFloatToggle = 0x7f08006f;
        public static int btnFpHide = 0x7f080070;
        public static int btnFpRecord = 0x7f080071;
        public static int btnFpRun = 0x7f080072;
        public static int btnFpShot = 0x7f080073;
        public static int btnFpStop = 0x7f080074;
        public static int btnImport = 0x7f080075;
        public static int btnOverlay = 0x7f080076;
        public static int btnPreview = 0x7f080077;
        public static int btnRecapture = 0x7f080078;
        public static int btnRecord = 0x7f080079;
        public static int btnRunTask = 0x7f08007a;
        public static int btnSaveTask = 0x7f08007b;
        public static int btnSaveTemplate = 0x7f08007c;
        public static int btnSchedDelete = 0x7f08007d;
        public static int btnScheduleHelp = 0x7f08007e;
        public static int btnSchedules = 0x7f08007f;
        public static int btnSettings = 0x7f080080;
        public static int btnStartRecord = 0x7f080081;
        public static int btnTemplates = 0x7f080082;
        public static int btnViewLog = 0x7f080083;
        public static int cropCoords = 0x7f0800a7;
        public static int cropImage = 0x7f0800a8;
        public static int cropName = 0x7f0800a9;
        public static int cropToolbar = 0x7f0800aa;
        public static int cropView = 0x7f0800ab;
        public static int emptyHint = 0x7f0800d6;
        public static int fabAlbum = 0x7f0800de;
        public static int fabNewTask = 0x7f0800df;
        public static int jitterMax = 0x7f08010f;
        public static int labelConditionType = 0x7f080112;
        public static int labelFail = 0x7f080113;
        public static int labelNodeType = 0x7f080114;
        public static int labelTemplate = 0x7f080115;
        public static int nodeIndex = 0x7f080168;
        public static int nodeList = 0x7f080169;
        public static int nodeListTitle = 0x7f08016a;
        public static int nodeSummary = 0x7f08016b;
        public static int nodeType = 0x7f08016c;
        public static int optBack = 0x7f080184;
        public static int optClickCoord = 0x7f080185;
        public static int optClickImage = 0x7f080186;
        public static int optDelay = 0x7f080187;
        public static int optGoto = 0x7f080188;
        public static int optIf = 0x7f080189;
        public static int optInput = 0x7f08018a;
        public static int optLoop = 0x7f08018b;
        public static int optLoopEnd = 0x7f08018c;
        public static int optRenbeBex = 0x7f08018d;
        public static int optStop = 0x7f08018e;
        public static int optSwipe = 0x7f08018f;
        public static int optVar = 0x7f080190;
        public static int panelRoot = 0x7f080195;
        public static int paramConditionType = 0x7f080197;
        public static int paramDelay = 0x7f080198;
        public static int paramDelayMax = 0x7f080199;
        public static int paramDuration = 0x7f08019a;
        public static int paramFailGotoSelect = 0x7f08019b;
        public static int paramFailStrategy = 0x7f08019c;
        public static int paramFallbackX = 0x7f08019d;
        public static int paramFallbackY = 0x7f08019e;
        public static int paramLongPress = 0x7f08019f;
        public static int paramLoopTimes = 0x7f0801a0;
        public static int paramName = 0x7f0801a1;
        public static int paramNodeType = 0x7f0801a2;
        public static int paramRegion = 0x7f0801a3;
        public static int paramRegionMode = 0x7f0801a4;
        public static int paramRetry = 0x7f0801a5;
        public static int paramRetryInterval = 0x7f0801a6;
        public static int paramTarget = 0x7f0801a7;
        public static int paramTargetSelect = 0x7f0801a8;
        public static int paramTemplate = 0x7f0801a9;
        public static int paramText = 0x7f0801aa;
        public static int paramThreshold = 0x7f0801ab;
        public static int paramTimeRange = 0x7f0801ac;
        public static int paramVarName = 0x7f0801ad;
        public static int paramVarOp = 0x7f0801ae;
        public static int paramVarValue = 0x7f0801af;
        public static int paramVarValue2 = 0x7f0801b0;
        public static int paramX = 0x7f0801b1;
        public static int paramX2 = 0x7f0801b2;
        public static int paramY = 0x7f0801b3;
        public static int paramY2 = 0x7f0801b4;
        public static int permAccessibilityText = 0x7f0801be;
        public static int permCaptureError = 0x7f0801bf;
        public static int permCaptureText = 0x7f0801c0;
        public static int permCard = 0x7f0801c1;
        public static int permFloatText = 0x7f0801c2;
        public static int permOverlayText = 0x7f0801c3;
        public static int permRowAccessibility = 0x7f0801c4;
        public static int permRowOverlay = 0x7f0801c5;
        public static int replayFlashInterval = 0x7f0801d0;
        public static int replayNodeHold = 0x7f0801d1;
        public static int runFlashMs = 0x7f0801da;
        public static int schedDaily = 0x7f0801df;
        public static int schedLast = 0x7f0801e0;
        public static int schedMode = 0x7f0801e1;
        public static int schedModeGroup = 0x7f0801e2;
        public static int schedName = 0x7f0801e3;
        public static int schedOnce = 0x7f0801e4;
        public static int schedState = 0x7f0801e5;
        public static int schedTask = 0x7f0801e6;
        public static int schedTime = 0x7f0801e7;
        public static int scheduleHint = 0x7f0801e8;
        public static int scheduleList = 0x7f0801e9;
        public static int spinnerText = 0x7f08020e;
        public static int spinnerThumb = 0x7f08020f;
        public static int switchPkgMatch = 0x7f080225;
        public static int switchSmartCapture = 0x7f080226;
        public static int taskList = 0x7f080235;
        public static int taskLoopCount = 0x7f080236;
        public static int taskLoopInterval = 0x7f080237;
        public static int taskMeta = 0x7f080238;
        public static int taskName = 0x7f080239;
        public static int taskScroll = 0x7f08023a;
        public static int taskSearch = 0x7f08023b;
        public static int taskSpeed = 0x7f08023c;
        public static int taskStatus = 0x7f08023d;
        public static int templateList = 0x7f08023e;
        public static int templateMeta = 0x7f08023f;
        public static int templateName = 0x7f080240;
        public static int templateThumb = 0x7f080241;
        public static int thresholdBar = 0x7f080252;
        public static int thresholdValue = 0x7f080253;
        public static int toolbar = 0x7f080259;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_schedules = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;
        public static int activity_task_edit = 0x7f0b001f;
        public static int activity_template = 0x7f0b0020;
        public static int activity_template_crop = 0x7f0b0021;
        public static int dialog_add_node = 0x7f0b0032;
        public static int dialog_node_params = 0x7f0b0033;
        public static int dialog_schedule_edit = 0x7f0b0034;
        public static int float_panel = 0x7f0b0035;
        public static int item_node = 0x7f0b0038;
        public static int item_schedule = 0x7f0b0039;
        public static int item_task = 0x7f0b003a;
        public static int item_template = 0x7f0b003b;
        public static int item_template_spinner = 0x7f0b003c;
        public static int layout_crop_overlay = 0x7f0b003d;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_task_edit = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_desc = 0x7f10001b;
        public static int accessibility_service_label = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int btn_authorize = 0x7f100026;
        public static int btn_grant_capture = 0x7f100027;
        public static int btn_new_task = 0x7f100028;
        public static int btn_record = 0x7f100029;
        public static int btn_settings = 0x7f10002a;
        public static int btn_templates = 0x7f10002b;
        public static int permission_accessibility = 0x7f1000a8;
        public static int permission_accessibility_hint = 0x7f1000a9;
        public static int permission_accessibility_on = 0x7f1000aa;
        public static int permission_capture = 0x7f1000ab;
        public static int permission_capture_hint = 0x7f1000ac;
        public static int permission_capture_on = 0x7f1000ad;
        public static int permission_overlay = 0x7f1000ae;
        public static int permission_overlay_hint = 0x7f1000af;
        public static int permission_overlay_on = 0x7f1000b0;
        public static int task_list_empty = 0x7f1000b8;
        public static int task_paused = 0x7f1000b9;
        public static int task_running = 0x7f1000ba;

        private string() {
        }
    }

    public static final class style {
        public static int CardTitle = 0x7f11011f;
        public static int HintText = 0x7f110123;
        public static int Theme_RenbeBex = 0x7f110273;
        public static int ToolbarStyle = 0x7f1102e6;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f130000;

        private xml() {
        }
    }
}
