package com.cytabex.mobile;

/** @noinspection all*/
public final class R {

    private R() {}

    public static final class drawable {
        public static int bg_app_gradient = 2131165305;
        public static int bg_avatar_circle = 2131165306;
        public static int bg_chip_accent = 2131165307;
        public static int bg_chip_soft = 2131165308;
        public static int bg_hero_gradient = 2131165309;

        private drawable() {}
    }

    public static final class id {
        public static int bottomNavigation = 2131230807;
        public static int buttonApplyCatalogFilters = 2131230809;
        public static int buttonCancelBooking = 2131230810;
        public static int buttonClearSession = 2131230811;
        public static int buttonCreateBooking = 2131230812;
        public static int buttonDetailBook = 2131230813;
        public static int buttonDetailMyBookings = 2131230814;
        public static int buttonExploreFromBookings = 2131230815;
        public static int buttonHomeBookings = 2131230816;
        public static int buttonHomeExplore = 2131230817;
        public static int buttonHomeRefresh = 2131230818;
        public static int buttonLoadAvailability = 2131230819;
        public static int buttonLogin = 2131230820;
        public static int buttonLookupBookings = 2131230821;
        public static int buttonRefreshCatalog = 2131230823;
        public static int buttonRescheduleBooking = 2131230824;
        public static int buttonSendFeedback = 2131230825;
        public static int buttonShopAction = 2131230826;
        public static int buttonUseDemo = 2131230827;
        public static int fragmentContainer = 2131230913;
        public static int inputBarberName = 2131230937;
        public static int inputBookingDate = 2131230938;
        public static int inputBookingNotes = 2131230939;
        public static int inputCatalogCity = 2131230940;
        public static int inputCatalogSearch = 2131230941;
        public static int inputClientName = 2131230942;
        public static int inputClientPhone = 2131230943;
        public static int inputEmail = 2131230944;
        public static int inputFeedbackContact = 2131230945;
        public static int inputFeedbackMessage = 2131230946;
        public static int inputFeedbackName = 2131230947;
        public static int inputLookupName = 2131230948;
        public static int inputLookupPhone = 2131230949;
        public static int inputPassword = 2131230950;
        public static int inputRescheduleDate = 2131230951;
        public static int inputRescheduleTime = 2131230952;
        public static int inputServiceName = 2131230953;
        public static int inputStartTime = 2131230954;
        public static int layoutReviewsContainer = 2131230964;
        public static int layoutServicesContainer = 2131230965;
        public static int menu_booking = 2131230999;
        public static int menu_catalog = 2131231000;
        public static int menu_home = 2131231001;
        public static int menu_my_bookings = 2131231002;
        public static int progressBooking = 2131231085;
        public static int progressCatalog = 2131231086;
        public static int progressDetail = 2131231087;
        public static int progressHome = 2131231088;
        public static int progressLogin = 2131231089;
        public static int progressLookup = 2131231090;
        public static int recyclerFeaturedShops = 2131231096;
        public static int recyclerMyBookings = 2131231097;
        public static int recyclerShops = 2131231098;
        public static int swipeCatalog = 2131231162;
        public static int textAvailability = 2131231179;
        public static int textBookingLocation = 2131231180;
        public static int textBookingMeta = 2131231181;
        public static int textBookingNotes = 2131231182;
        public static int textBookingStatus = 2131231183;
        public static int textBookingStatusItem = 2131231184;
        public static int textBookingTitle = 2131231185;
        public static int textCatalogStatus = 2131231186;
        public static int textDetailContact = 2131231187;
        public static int textDetailDescription = 2131231188;
        public static int textDetailHours = 2131231189;
        public static int textDetailMeta = 2131231190;
        public static int textDetailTitle = 2131231191;
        public static int textHomeStatus = 2131231193;
        public static int textLookupStatus = 2131231194;
        public static int textMetricRating = 2131231195;
        public static int textMetricReputation = 2131231196;
        public static int textMetricTopRated = 2131231197;
        public static int textSelectedShopSummary = 2131231198;
        public static int textSessionStatus = 2131231199;
        public static int textShopAvatar = 2131231200;
        public static int textShopCategory = 2131231201;
        public static int textShopHighlight = 2131231202;
        public static int textShopLocation = 2131231203;
        public static int textShopPrice = 2131231204;
        public static int textShopRating = 2131231205;
        public static int textShopTitle = 2131231206;
        public static int topToolbar = 2131231227;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_barbershop_detail = 2131427373;
        public static int fragment_booking = 2131427374;
        public static int fragment_catalog = 2131427375;
        public static int fragment_home = 2131427376;
        public static int fragment_login = 2131427377;
        public static int fragment_my_bookings = 2131427378;
        public static int item_barbershop = 2131427381;
        public static int item_my_booking = 2131427382;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {}
    }
}
