package com.quadetec;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040000;
        public static final int white=0x7f040001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int mail=0x7f020003;
        public static final int mcubelogo=0x7f020004;
        public static final int mcubelogo1=0x7f020005;
        public static final int mcubelogosmall=0x7f020006;
        public static final int phone=0x7f020007;
        public static final int vmc=0x7f020008;
        public static final int vmc1=0x7f020009;
    }
    public static final class id {
        public static final int btn_auth_ok=0x7f08000a;
        public static final int edit_authkey=0x7f08000b;
        public static final int edt_email=0x7f080003;
        public static final int edt_url=0x7f080002;
        public static final int footer=0x7f080004;
        public static final int formxml=0x7f08000d;
        public static final int header=0x7f080000;
        public static final int imageView1=0x7f08000f;
        public static final int menu_settings=0x7f080011;
        public static final int next=0x7f080006;
        public static final int phone=0x7f080007;
        public static final int support=0x7f080008;
        public static final int textView1=0x7f080009;
        public static final int textView2=0x7f08000c;
        public static final int text_email=0x7f080001;
        public static final int text_info=0x7f08000e;
        public static final int text_url=0x7f080005;
        public static final int tx=0x7f080010;
    }
    public static final class layout {
        public static final int activity_mcube=0x7f030000;
        public static final int authkey=0x7f030001;
        public static final int form=0x7f030002;
        public static final int info=0x7f030003;
        public static final int popup=0x7f030004;
    }
    public static final class menu {
        public static final int activity_mcube=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int menu_settings=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int oopTheme=0x7f060002;
    }
}
