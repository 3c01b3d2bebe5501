package com.zensarex.oxicorte;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int blanco = 0x7f010000;
        public static int borde = 0x7f010001;
        public static int fondo = 0x7f010002;
        public static int gris = 0x7f010003;
        public static int llama = 0x7f010004;
        public static int navy = 0x7f010005;
        public static int prim = 0x7f010006;
        public static int rojo = 0x7f010007;
        public static int texto = 0x7f010008;
        public static int verde = 0x7f010009;
    }

    public static final class drawable {
        private drawable() {}

        public static int boton_prim = 0x7f020000;
        public static int boton_sec = 0x7f020001;
        public static int fondo_cabecera = 0x7f020002;
        public static int ic_launcher_foreground = 0x7f020003;
        public static int ic_logo = 0x7f020004;
        public static int tarjeta = 0x7f020005;
    }

    public static final class id {
        private id() {}

        public static int bAnadir = 0x7f030000;
        public static int bAtras = 0x7f030001;
        public static int bBuscar = 0x7f030002;
        public static int bBuscarUsb = 0x7f030003;
        public static int bProgramar = 0x7f030004;
        public static int bRecargar = 0x7f030005;
        public static int bReintentar = 0x7f030006;
        public static int bTerminar = 0x7f030007;
        public static int bVolver = 0x7f030008;
        public static int eSerie = 0x7f030009;
        public static int enlinea = 0x7f03000a;
        public static int error = 0x7f03000b;
        public static int errorTxt = 0x7f03000c;
        public static int estado = 0x7f03000d;
        public static int ip = 0x7f03000e;
        public static int lista = 0x7f03000f;
        public static int nombre = 0x7f030010;
        public static int pBarra = 0x7f030011;
        public static int sTipo = 0x7f030012;
        public static int tExplica = 0x7f030013;
        public static int tFase = 0x7f030014;
        public static int tIp = 0x7f030015;
        public static int tMac = 0x7f030016;
        public static int tNombre = 0x7f030017;
        public static int tResultado = 0x7f030018;
        public static int tTipoAviso = 0x7f030019;
        public static int tUsb = 0x7f03001a;
        public static int version = 0x7f03001b;
        public static int web = 0x7f03001c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f040000;
        public static int activity_programar = 0x7f040001;
        public static int activity_web = 0x7f040002;
        public static int item_maquina = 0x7f040003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
    }

    public static final class plurals {
        private plurals() {}

        public static int halladas = 0x7f060000;
    }

    public static final class string {
        private string() {}

        public static int abrir = 0x7f070000;
        public static int act_abrir_ajustes = 0x7f070001;
        public static int act_actualizar = 0x7f070002;
        public static int act_al_dia = 0x7f070003;
        public static int act_buscando = 0x7f070004;
        public static int act_cancelada = 0x7f070005;
        public static int act_conectando = 0x7f070006;
        public static int act_descargando = 0x7f070007;
        public static int act_error_descarga = 0x7f070008;
        public static int act_error_red = 0x7f070009;
        public static int act_error_tit = 0x7f07000a;
        public static int act_fallo = 0x7f07000b;
        public static int act_firma_distinta = 0x7f07000c;
        public static int act_incompleta = 0x7f07000d;
        public static int act_instalando = 0x7f07000e;
        public static int act_mas_tarde = 0x7f07000f;
        public static int act_novedades = 0x7f070010;
        public static int act_nueva = 0x7f070011;
        public static int act_obligatoria = 0x7f070012;
        public static int act_permiso_tit = 0x7f070013;
        public static int act_permiso_txt = 0x7f070014;
        public static int act_progreso = 0x7f070015;
        public static int act_salir = 0x7f070016;
        public static int act_sha_mal = 0x7f070017;
        public static int act_sin_permiso = 0x7f070018;
        public static int act_tienes = 0x7f070019;
        public static int anadir = 0x7f07001a;
        public static int anadir_igual = 0x7f07001b;
        public static int anadir_ip = 0x7f07001c;
        public static int anadir_ip_txt = 0x7f07001d;
        public static int app_name = 0x7f07001e;
        public static int ayuda = 0x7f07001f;
        public static int buscando = 0x7f070020;
        public static int buscando_en = 0x7f070021;
        public static int buscar = 0x7f070022;
        public static int cancelar = 0x7f070023;
        public static int cerrar = 0x7f070024;
        public static int comprobando = 0x7f070025;
        public static int creditos = 0x7f070026;
        public static int en_linea = 0x7f070027;
        public static int error_tit = 0x7f070028;
        public static int error_txt = 0x7f070029;
        public static int guardar = 0x7f07002a;
        public static int lista_vacia = 0x7f07002b;
        public static int maquinas = 0x7f07002c;
        public static int ninguna = 0x7f07002d;
        public static int ninguna_programar = 0x7f07002e;
        public static int ninguna_titulo = 0x7f07002f;
        public static int no_responde = 0x7f070030;
        public static int no_responde_txt = 0x7f070031;
        public static int prog_boton = 0x7f070032;
        public static int prog_buscar_usb = 0x7f070033;
        public static int prog_clon = 0x7f070034;
        public static int prog_conectado = 0x7f070035;
        public static int prog_detectado = 0x7f070036;
        public static int prog_error = 0x7f070037;
        public static int prog_explica = 0x7f070038;
        public static int prog_mac = 0x7f070039;
        public static int prog_ninguno = 0x7f07003a;
        public static int prog_ocupado = 0x7f07003b;
        public static int prog_ok = 0x7f07003c;
        public static int prog_original = 0x7f07003d;
        public static int prog_otro = 0x7f07003e;
        public static int prog_permiso = 0x7f07003f;
        public static int prog_seguridad = 0x7f070040;
        public static int prog_serie = 0x7f070041;
        public static int prog_serie_mal = 0x7f070042;
        public static int prog_serie_usada = 0x7f070043;
        public static int prog_sin_permiso = 0x7f070044;
        public static int prog_terminar = 0x7f070045;
        public static int prog_tipo = 0x7f070046;
        public static int prog_tipo_clon = 0x7f070047;
        public static int prog_tipo_distinto = 0x7f070048;
        public static int prog_tipo_original = 0x7f070049;
        public static int prog_titulo = 0x7f07004a;
        public static int programar_nueva = 0x7f07004b;
        public static int progreso = 0x7f07004c;
        public static int quitar = 0x7f07004d;
        public static int recargar = 0x7f07004e;
        public static int reintentar = 0x7f07004f;
        public static int renombrar = 0x7f070050;
        public static int sin_conexion = 0x7f070051;
        public static int sin_wifi = 0x7f070052;
        public static int version_pie = 0x7f070053;
        public static int volver = 0x7f070054;
        public static int web = 0x7f070055;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f080000;
        public static int Tema_Base = 0x7f080001;
    }
}
