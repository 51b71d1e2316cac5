package com.caltanix.aula;

/**
 * Identificadores de recursos generados.
 */
public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int caltanix_bg = 0x7f0502fd;

        public static int caltanix_blue = 0x7f0502fe;

        public static int caltanix_green = 0x7f0502ff;

        public static int caltanix_muted = 0x7f050300;

        public static int caltanix_navy = 0x7f050301;

        public static int caltanix_text = 0x7f050302;

        public static int white = 0x7f05030b;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_login_header = 0x7f070079;

        public static int ic_launcher_foreground = 0x7f070091;

        public static int ic_menu = 0x7f070095;

        public static int ic_user = 0x7f07009b;
    }

    public static final class id {

        private id() {
        }

        public static int accountButton = 0x7f080030;

        public static int backButton = 0x7f080052;

        public static int connectionState = 0x7f08006e;

        public static int content = 0x7f080070;

        public static int contentContainer = 0x7f080071;

        public static int courseContent = 0x7f080077;

        public static int courseTitle = 0x7f080078;

        public static int errorPanel = 0x7f0800a2;

        public static int errorText = 0x7f0800a3;

        public static int fallback = 0x7f0800a9;

        public static int image = 0x7f0800cb;

        public static int lessonContent = 0x7f0800da;

        public static int lessonTitle = 0x7f0800db;

        public static int loginButton = 0x7f0800e1;

        public static int loginError = 0x7f0800e2;

        public static int loginProgress = 0x7f0800e3;

        public static int menuButton = 0x7f0800fd;

        public static int openExternal = 0x7f080130;

        public static int pageImage = 0x7f080142;

        public static int pageInfo = 0x7f080143;

        public static int pageProgress = 0x7f080144;

        public static int pages = 0x7f080145;

        public static int passwordInput = 0x7f08014b;

        public static int passwordLayout = 0x7f08014c;

        public static int phoneInput = 0x7f080152;

        public static int phoneLayout = 0x7f080153;

        public static int progress = 0x7f080159;

        public static int retryButton = 0x7f080160;

        public static int sectionBackButton = 0x7f08017c;

        public static int sectionHeader = 0x7f08017d;

        public static int sectionTitle = 0x7f08017e;

        public static int text = 0x7f0801b0;

        public static int textScroll = 0x7f0801b3;

        public static int timer = 0x7f0801c2;

        public static int title = 0x7f0801c3;

        public static int topTitle = 0x7f0801c9;

        public static int video = 0x7f0801db;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_assessment = 0x7f0b001c;

        public static int activity_course = 0x7f0b001d;

        public static int activity_exam_take = 0x7f0b001e;

        public static int activity_installment_payment = 0x7f0b001f;

        public static int activity_lesson = 0x7f0b0020;

        public static int activity_login = 0x7f0b0021;

        public static int activity_main = 0x7f0b0022;

        public static int activity_material_viewer = 0x7f0b0023;

        public static int activity_pdf_viewer = 0x7f0b0024;

        public static int activity_practice = 0x7f0b0025;

        public static int activity_staff_section = 0x7f0b0026;

        public static int activity_student_payments = 0x7f0b0027;

        public static int activity_teacher_assessment = 0x7f0b0028;

        public static int activity_teacher_exam_attempt = 0x7f0b0029;

        public static int activity_teacher_module = 0x7f0b002a;

        public static int activity_teacher_practice = 0x7f0b002b;

        public static int item_pdf_page = 0x7f0b003e;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0f001c;

        public static int enter = 0x7f0f002f;

        public static int login_title = 0x7f0f0038;

        public static int password = 0x7f0f009d;

        public static int phone = 0x7f0f00a3;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Caltanix = 0x7f100274;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f120000;
    }
}
