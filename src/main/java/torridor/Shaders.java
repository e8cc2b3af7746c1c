/*
 * Holds the GLSL source for every rendering pass as Java strings. The passes are a depth prepass,
 * a shadow map, the lit scene, the sky, snow particles, SSAO, bloom downsample and blur, and a
 * final composite. The full-screen passes share FULL_VS and read its vUv. The scene, prepass and
 * shadow passes share the attribute layout of SCENE_VS. MAXL fixes the light-array length in both
 * SCENE_FS and SNOW_VS, so whatever fills uLPos/uLCol/uLRad must upload at most MAXL entries and
 * set uNumL no higher. None of the strings carries a #version line, yet they use in/out and array
 * constructors, so the compiling side must prepend one.
 */
package torridor;

/**
 * All GLSL source as Java string constants. Kept separate from the engine logic so the rendering passes
 * can be read and tuned on their own. invariant gl_Position keeps the scene passes on bit-identical vertices
 * for depth matching.
 */
final class Shaders {

    /**
     * A holder of constants, never instantiated.
     */
    private Shaders() {}

    /**
     * A separable Gaussian blur, run once per axis by setting uDir to a one-texel step along x or
     * along y. The weights sum to 1 (0.227027 + 2 × 0.3864862 ≈ 1.0), so overall brightness is
     * kept. The taps sit at ±1.5, ±3, ±4.5 and ±6 steps, which widens the kernel beyond a plain
     * 9-texel footprint.
     */
    static final String BLUR_FS = "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uDir;\n"
            + "void main(){ float w[5]=float[](0.227027,0.1945946,0.1216216,0.054054,0.016216);\n"
            + " vec3 c=texture(uTex,vUv).rgb*w[0];\n"
            + " for(int i=1;i<5;i++){ c+=texture(uTex,vUv+uDir*float(i)*1.5).rgb*w[i]; c+=texture(uTex,vUv-uDir*float(i)*1.5).rgb*w[i]; }\n"
            + " frag=vec4(c,1.); }\n";
    /**
     * Shared noise helpers. hash maps a vec3 to [0,1). hash2 is a sine-based vec2 hash. vnoise is
     * value noise with a smoothstep fade f*f*(3-2f). fbm sums five octaves, with frequency times
     * 2.03 and amplitude halving each time, so it stays below 0.5+0.25+0.125+0.0625+0.03125 =
     * 0.96875. SCENE_FS and SKY_FS begin with an identical copy of this text, and sceneFs relies
     * on the exact fbm loop text to cut octaves.
     */
    static final String COMMON = "float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }\n"
            + "float hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }\n"
            + "float vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }\n"
            + "float fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }\n";

    /**
     * A bloom downsample that averages four diagonal taps one uTexel away. When uThresh > 0 it
     * applies a soft knee: with br as the brightest channel, k = (br−T)²/(br/2) + max(br−1.5T, 0),
     * and the colour is scaled by min(k/br, 4). Example with T=1: br=2 gives k=1+0.5=1.5, scale
     * 0.75; br=1.2 gives k≈0.067, scale ≈0.056, so values just over the threshold are mostly
     * suppressed. An uThresh of 0 or less passes colour through, which suits later mip steps. The
     * 0.0001 terms keep black pixels from dividing by zero.
     */
    static final String DOWN_FS = "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uTexel; uniform float uThresh;\n"
            + "void main(){ vec3 c=texture(uTex,vUv+uTexel*vec2(-1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(-1,1)).rgb+texture(uTex,vUv+uTexel*vec2(1,1)).rgb; c*=0.25;\n"
            + " if(uThresh>0.){ float br=max(c.r,max(c.g,c.b)); float k=max(br-uThresh,0.); k=k*k/(br*0.5+0.0001)+max(br-uThresh*1.5,0.); c*=min(k/(br+0.0001),4.); }\n"
            + " frag=vec4(c,1.); }\n";

    /**
     * The final composite, in this order. Red and blue are pushed radially for chromatic fringing
     * (at a corner, cc=(0.5,0.5) gives ca=0.0036, an offset of 0.0018 UV). The image is then
     * multiplied by AO blended by uAoK, where 0 disables it. Three bloom levels are added with
     * weights 0.55/0.45/0.5 times uBloom. Then come exposure, the ACES curve clamped to [0,1],
     * gamma 1/2.2, a slight tint, a shadow lift, vignette, time-varying grain and the uFade
     * multiply. After that, overlays work in pixel coordinates px with a top-left origin. uGradX
     * holds (x0, alpha0, x1, alpha1) for a horizontal ramp. uVigP.x is where the edge tint starts,
     * as a fraction of d, and uVigP.y scales d by the width. uPuff is an ellipse centred at xy, z
     * wide and 0.6z tall, with strength w. uOvl and the UI texture are blended as premultiplied
     * colour, so their rgb must already be multiplied by alpha. The UI is sampled with v flipped.
     */
    static final String FINAL_FS = "in vec2 vUv; out vec4 frag;\n"
            + "uniform sampler2D uHdr, uB1, uB2, uB3, uUi, uAo; uniform float uExposure, uBloom, uTime, uFade, uUiOn, uAoK;\n"
            + "uniform vec4 uOvl, uVigC, uGradC, uGradX, uPuff; uniform vec2 uVigP, uRes;\n"
            + "vec3 aces(vec3 x){ return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.,1.); }\n"
            + "float h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\n"
            + "void main(){\n"
            + " vec2 uv=vUv; vec2 cc=uv-0.5;\n"
            + " float ca=0.0018*dot(cc,cc)*4.;\n"
            + " vec3 c=vec3(texture(uHdr,uv+cc*ca).r,texture(uHdr,uv).g,texture(uHdr,uv-cc*ca).b);\n"
            + " c*=mix(1.,texture(uAo,uv).r,uAoK);\n"
            + " vec3 b=texture(uB1,uv).rgb*0.55+texture(uB2,uv).rgb*0.45+texture(uB3,uv).rgb*0.5;\n"
            + " c+=b*uBloom;\n"
            + " c*=uExposure;\n"
            + " c=aces(c);\n"
            + " c=pow(c,vec3(1./2.2));\n"
            + " c=mix(c, c*vec3(1.02,0.98,1.03), 0.6);\n"
            + " c+=vec3(0.012,0.008,0.025)*(1.-c);\n"
            + " float vig=smoothstep(1.05,0.25,length(cc*vec2(1.25,1.)));\n"
            + " c*=mix(0.55,1.,vig);\n"
            + " c+=(h(uv*vec2(1920.,1080.)+fract(uTime)*100.)-0.5)*0.028;\n"
            + " c*=uFade;\n"
            + " vec2 px=vec2(uv.x,1.-uv.y)*uRes;\n"
            + " if(uGradC.a>0.){ float t=clamp((px.x-uGradX.x)/(uGradX.z-uGradX.x),0.,1.); float a=mix(uGradX.y,uGradX.w,t)*uGradC.a; c=mix(c,uGradC.rgb,a); }\n"
            + " if(uVigC.a>0.){ float d=length(px-uRes*0.5)/(uRes.x*uVigP.y); float a=clamp((d-uVigP.x)/(1.-uVigP.x),0.,1.)*uVigC.a; c=mix(c,uVigC.rgb,a); }\n"
            + " if(uPuff.w>0.){ vec2 q=(px-uPuff.xy)/vec2(uPuff.z,uPuff.z*0.6); float a=clamp(1.-length(q),0.,1.)*uPuff.w; c=mix(c,vec3(0.92,0.92,1.),a); }\n"
            + " c=uOvl.rgb+c*(1.-uOvl.a);\n"
            + " if(uUiOn>0.5){ vec4 u=texture(uUi,vec2(uv.x,1.-uv.y)); c=u.rgb+c*(1.-u.a); }\n"
            + " frag=vec4(c,1.);\n}\n";

    /**
     * Builds one triangle from gl_VertexID alone, so it is drawn as three vertices with no vertex
     * buffer. IDs 0, 1 and 2 give p=(0,0), (2,0) and (0,2), which spans clip space −1..3 and
     * covers the screen. The visible part gets vUv from 0 to 1. z=1 with w=1 places it on the far
     * plane.
     */
    static final String FULL_VS = "out vec2 vUv; void main(){ vec2 p=vec2((gl_VertexID<<1)&2, gl_VertexID&2); vUv=p; gl_Position=vec4(p*2.-1.,1.,1.); }\n";

    // size of the uLPos/uLCol/uLRad light arrays in the shaders below
    static final int MAXL = 12;

    /**
     * A depth-prepass fragment shader that reads vC and vMat as SCENE_VS writes them. The colour
     * output is ignored. vMat arrives as an interpolated float, so it is rounded with +0.5 before
     * comparing. Material 9 discards where the atlas alpha is below 0.4, the same cutout SCENE_FS
     * applies, so prepass depth matches the visible shape.
     */
    static final String PRE_FS = "in vec3 vC; in float vMat; out vec4 frag; uniform sampler2D uAtlas;\n"
            + "void main(){ if(int(vMat+0.5)==9 && texture(uAtlas,vC.xy).a<0.4) discard; frag=vec4(0.); }\n";
    // full-quality scene shader; sceneFs() derives cheaper variants from it
    static final String SCENE_FS = "float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }\n"
            + "float hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }\n"
            + "float vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }\n"
            + "float fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }\n"
            + "in vec3 vW; in vec3 vN; in vec3 vC; in float vEm; in float vMat; in vec4 vSh;\n"
            + "out vec4 frag;\n"
            + "uniform vec3 uCam, uMoonDir, uMoonCol, uSkyCol, uGndCol, uFogCol;\n"
            + "uniform float uFogD, uTime, uEmBoost, uShTexel, uScatter;\n"
            + "uniform sampler2DShadow uShadow; uniform sampler2D uTrail; uniform vec3 uTrailInfo; uniform sampler2D uAtlas; uniform float uAmbK;\n"
            + "uniform int uNumL; uniform vec3 uLPos[" + MAXL + "]; uniform vec3 uLCol[" + MAXL + "]; uniform float uLRad[" + MAXL + "];\n"
            + "float shadowAt(){ vec3 p=vSh.xyz/vSh.w*0.5+0.5; if(p.z>1.||p.x<0.||p.x>1.||p.y<0.||p.y>1.) return 1.; float s=0.; for(int x=-1;x<=1;x++) for(int y=-1;y<=1;y++) s+=texture(uShadow,vec3(p.xy+vec2(x,y)*uShTexel*1.3,p.z-0.0006)); return s/9.; }\n"
            + "void main(){\n vec3 N=normalize(vN); if(!gl_FrontFacing) N=-N; vec3 V=normalize(uCam-vW); float dist=length(uCam-vW);\n"
            + " vec3 alb=vC; int mat=int(vMat+0.5); float wet=0.;\n float trail=0.;\n"
            + " if(mat==1){\n  vec2 tuv=(vW.xz-uTrailInfo.xy)/uTrailInfo.z+0.5;\n"
            + "  if(tuv.x>0.&&tuv.y>0.&&tuv.x<1.&&tuv.y<1.){ float e=1.0/2048.0; trail=texture(uTrail,tuv).r;\n"
            + "   float tx=texture(uTrail,tuv+vec2(e,0)).r-texture(uTrail,tuv-vec2(e,0)).r;\n"
            + "   float tz=texture(uTrail,tuv+vec2(0,e)).r-texture(uTrail,tuv-vec2(0,e)).r;\n"
            + "   N=normalize(N+vec3(tx,0.,tz)*3.0); alb*=1.0-0.22*trail; alb=mix(alb,alb*vec3(0.72,0.78,1.0),trail); }\n"
            + "  if(dist<45.){ float n=fbm(vW.xz*1.7); N=normalize(N+vec3(n-.5,0.,fbm(vW.zx*1.7+3.)-.5)*0.18*(1.-dist/45.)); } alb*=0.94+0.06*hash(floor(vW*9.));\n }\n"
            + " if(mat==3){ float s=fract(vW.y/0.27); alb*=0.62+0.38*smoothstep(0.,0.18,s)*smoothstep(1.,0.78,s); alb*=0.85+0.15*fbm(vW.xz*3.+vW.y*.5); }\n"
            + " if(mat==5){ alb*=0.8+0.2*fbm(vW.xz*6.+vW.y*4.); }\n"
            + " if(mat==6){ float n=fbm(vW.xz*0.9); float n2=fbm(vW.xz*7.); vec3 asph=vec3(0.05,0.05,0.06)*(0.8+0.4*n2);"
            + "  float sn=smoothstep(0.45,0.62,n+0.15*n2); alb=mix(asph,vec3(0.75,0.78,0.86),sn); wet=1.-sn; }\n" // blue-grey snow patches over wet asphalt
            + " if(mat==7||mat==8){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; float row=floor(vW.y/0.075); float bu=(u+mod(row,2.)*0.125)/0.25;"
            + "  float hb=hash(vec3(floor(bu),row,float(mat)));"
            + "  vec2 f=vec2(fract(bu),fract(vW.y/0.075)); float mortar=1.-smoothstep(0.,0.06,f.x)*smoothstep(1.,0.94,f.x)*smoothstep(0.,0.12,f.y)*smoothstep(1.,0.88,f.y);"
            + "  float far=smoothstep(8.,30.,dist); mortar*=1.-far; alb*=0.82+0.3*hb*(1.-far*0.7);" // per-brick shade variation
            + "  alb=mix(alb,vec3(0.5,0.5,0.52)*(mat==7?0.55:1.0),mortar*0.6); alb*=0.85+0.15*fbm(vec2(vW.x+vW.z,vW.y)*0.3); }\n"
            + " if(mat==10){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; float su=fract(u/3.0), sv=fract((vW.y-0.8)/2.9);"
            + "  float seam=max(1.-smoothstep(0.,0.012,su)*smoothstep(1.,0.988,su), 1.-smoothstep(0.,0.015,sv)*smoothstep(1.,0.985,sv));"
            + "  seam*=1.-smoothstep(15.,40.,dist); alb*=0.88+0.12*fbm(vec2(u,vW.y)*0.4); alb*=1.-0.45*seam; }\n" // panel seams
            + " vec3 texEm=vec3(0.); vec3 winRefl=vec3(0.); if(mat==9){ vec4 tx=texture(uAtlas,vC.xy); if(tx.a<0.4) discard; alb=pow(tx.rgb,vec3(2.2)); texEm=alb*vEm; }\n"
            + " if(mat==11){ vec2 wuv=vC.xy; float hue=vC.z;\n" // window -> interior parallax box
            + "  vec3 tint=hue<0.12?vec3(0.6,0.25,1.):hue<0.37?vec3(1.,0.6,0.3):hue<0.62?vec3(1.,0.38,0.75):hue<0.87?vec3(0.35,0.5,1.):vec3(0.06,0.065,0.09);\n"
            + "  vec3 Tn=normalize(cross(vec3(0,1,0),N)); vec3 rd=-V; vec3 r=vec3(dot(rd,Tn),rd.y,-dot(rd,N)); r.z=max(r.z,0.04);\n"
            + "  vec3 ro=vec3((wuv.x-0.5)*1.4,0.9+wuv.y*1.5,0.);\n"
            + "  vec3 tb=(vec3(r.x>0.?1.5:-1.5,r.y>0.?2.7:0.,3.8)-ro)/r; float t=min(min(tb.x,tb.y),tb.z); vec3 hp=ro+r*t;\n"
            + "  float rid=hash(floor(vW*vec3(0.33,0.345,0.33))+vec3(3.1));\n"
            + "  vec3 room;\n"
            + "  if(t==tb.z){ room=tint*0.5;\n" // back wall details, varied per room
            + "   if(rid>0.55&&abs(hp.x+0.7)<0.55&&hp.y<2.1) room*=0.4;\n"
            + "   if(rid<0.55&&hp.y<0.8&&abs(hp.x-0.2)<1.0) room=tint*0.2;\n"
            + "   if(hp.y>1.25&&hp.y<1.75&&abs(hp.x-0.75)<0.32) room=mix(room,vec3(0.9,0.8,0.65),0.45);\n"
            + "   if(rid>0.8&&hp.y>0.6&&hp.y<1.2&&abs(hp.x+0.2)<0.45) room=vec3(0.3,0.5,1.)*(1.5+0.5*sin(uTime*7.+rid*40.));\n"
            + "  } else if(t==tb.y){ vec2 lp=hp.xz-vec2(0.,1.7); room=r.y>0.?tint*(0.55+1.8*exp(-dot(lp,lp)*1.4)):tint*0.2*(0.85+0.15*sin(hp.x*18.)); }\n" // ceiling with a lamp pool, or floor
            + "  else { room=tint*0.4*(0.9+0.1*sin(hp.z*3.)); if(hp.y<0.9&&hp.z>1.0&&hp.z<2.6) room*=0.55; }\n" // side walls
            + "  room*=1.3-hp.z*0.14;\n"
            + "  float cur=clamp(smoothstep(0.2,0.1,wuv.x)+smoothstep(0.8,0.9,wuv.x),0.,1.);\n"
            + "  if(hue<0.87&&rid>0.25) room=mix(room,tint*(0.75+0.25*sin(wuv.x*80.))*1.1,cur*0.9);\n" // curtains at the window edges (per-window random)
            + "  if(hue<0.87) room=mix(room,tint*1.2,0.12*smoothstep(0.4,1.,wuv.y));\n" // brighter toward the top of the window
            + "  texEm=room; alb=vec3(0.01); float fr=pow(1.-max(dot(N,V),0.),4.); winRefl=(uFogCol*1.2+uSkyCol*2.)*fr*0.7; }\n" // sky/fog reflection off the glass
            + " if(mat==12){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; alb*=0.86+0.14*step(0.5,fract(u*3.5));"
            + "  vec2 fq=fract(vec2(u*3.5,vW.y*3.)+vec2(0.25,0.))-0.5; alb*=1.-0.25*smoothstep(0.12,0.05,length(fq)); }\n" // stripes with round spots
            + " if(mat==13){ vec2 q=vW.xz*vec2(4.,1.4); float row=floor(q.x); q.y+=row*0.5; float pl=hash(vec3(row,floor(q.y),5.));"
            + "  alb*=0.72+0.4*pl; alb*=0.8+0.2*smoothstep(0.,0.05,fract(q.x))*smoothstep(0.,0.03,fract(q.y)); wet=0.6; }\n" // staggered paving, wet
            + " if(mat==2){ alb*=0.82+0.3*vnoise(vW.xz*90.+vW.y*70.)*vnoise(vW.zy*55.+vW.x*40.); }\n"
            + " float sh=shadowAt();\n"
            + " vec3 L=normalize(uMoonDir); float ndl=dot(N,L);\n"
            + " float wrap=(mat==1||mat==2)?0.4:0.1;\n" // softer wrap lighting for materials 1 and 2
            + " float shin=mat==4?600.:(mat==1?60.:14.); float spec=mat==4?2.5:(mat==1?0.12:0.04);\n"
            + " if(wet>0.5){ shin=120.; spec=0.9; }\n"
            + " float diff=max((ndl+wrap)/(1.+wrap),0.);\n"
            + " vec3 H=normalize(L+V);\n"
            + " vec3 lightIn=uMoonCol*sh*max(ndl,0.);\n"
            + " vec3 col=alb*uMoonCol*diff*sh + uMoonCol*spec*pow(max(dot(N,H),0.),shin)*sh*step(0.,ndl);\n"
            + " col+=alb*mix(uGndCol,uSkyCol,N.y*0.5+0.5)*(1.0-0.35*trail)*uAmbK;\n"
            + " vec3 scat=vec3(0.);\n"
            + " for(int i=0;i<uNumL;i++){\n"
            + "  vec3 d=uLPos[i]-vW; float l2=dot(d,d); float l=sqrt(l2); vec3 Ld=d/l;\n"
            + "  float f=clamp(1.-pow(l/uLRad[i],4.),0.,1.); f*=f; float att=f/(l2+1.);\n"
            + "  float nd=max((dot(N,Ld)+wrap)/(1.+wrap),0.); vec3 Hh=normalize(Ld+V);\n"
            + "  col+=uLCol[i]*att*(alb*nd+spec*pow(max(dot(N,Hh),0.),shin));\n"
            + "  lightIn+=uLCol[i]*att*max(dot(N,Ld),0.);\n"
            + "  vec3 rd=-V; float t=clamp(dot(uLPos[i]-uCam,rd),0.,dist); vec3 p=uCam+rd*t; float dd=length(uLPos[i]-p);\n"
            + "  scat+=uLCol[i]*uScatter/(dd*dd+0.6)*min(t,6.)/6.;\n"
            + " }\n"
            + " if(mat==1){ vec3 cell=floor(vW*38.); float g=hash(cell); float fl=hash(cell+floor(V*7.)*17.3);"
            + "  float gl=step(0.985,fl)*step(0.55,g)*smoothstep(25.,2.,dist); col+=lightIn*gl*14.+vec3(0.6,0.7,1.)*gl*0.15; }\n" // view-dependent snow glints
            + " if(mat==2){ float rim=pow(1.-max(dot(N,V),0.),2.5); col+=alb*rim*(lightIn*1.2+uMoonCol*0.25+uSkyCol*1.5); }\n"
            + " if(mat==9) col+=texEm*uEmBoost; else if(mat==11) col+=texEm*vEm*uEmBoost+winRefl; else col+=vC*vEm*uEmBoost;\n"
            + " float fog=1.-exp(-dist*uFogD); fog*=1.-0.5*clamp((vW.y-2.)/30.,0.,1.);\n"
            + " col=mix(col,uFogCol,fog)+scat;\n"
            + " frag=vec4(col,1.);\n}\n";

    /**
     * Picks scene-shader quality by text replacement on SCENE_FS. At 2 or above the full shader is
     * returned. At 1 fbm drops to 3 octaves. At 0 fbm drops to 2 octaves and the shadow lookup
     * becomes one tap. Any other value below 2 (for example −1) gets 2 octaves but keeps the 9-tap
     * shadow. The replacements match exact substrings, so if the loop text inside SCENE_FS
     * changes, the cheaper variants silently stop differing. The only fixed 5-iteration loop in
     * SCENE_FS is fbm's, because the light loop runs to uNumL.
     */
    static String sceneFs(int rich) {
        if (rich >= 2) return SCENE_FS;
        String s = SCENE_FS.replace("for(int i=0;i<5;i++)", rich == 1 ? "for(int i=0;i<3;i++)" : "for(int i=0;i<2;i++)");
        // shadowAt normally averages a 3×3 grid of hardware depth comparisons, 1.3 shadow texels
        // apart, with a 0.0006 depth bias. Points outside the light frustum count as lit.
        // Shrinking both loops to the single offset (0,0) leaves one comparison, so the /9 must
        // also go or the result would peak at 1/9.
        if (rich == 0) s = s.replace("for(int x=-1;x<=1;x++) for(int y=-1;y<=1;y++)", "for(int x=0;x<1;x++) for(int y=0;y<1;y++)").replace("return s/9.;", "return s;"); // single-tap shadow
        return s;
    }
    /**
     * The shared vertex stage for the prepass and the scene pass. It computes the world position
     * once and reuses it for the camera (uVP), for the shadow-space vSh (uLightVP) and for vW. The
     * normal goes through only the 3×3 part of uModel. aMat is passed on as a float because vertex
     * attributes here are floats, and the fragment stages round it back to an integer.
     */
    static final String SCENE_VS = "in vec3 aPos; in vec3 aNrm; in vec3 aCol; in float aEm; in float aMat;\n"
            + "uniform mat4 uModel, uVP, uLightVP;\n"
            + "out vec3 vW; out vec3 vN; out vec3 vC; out float vEm; out float vMat; out vec4 vSh;\n"
            + "invariant gl_Position;\n"
            + "void main(){ vec4 w=uModel*vec4(aPos,1.); vW=w.xyz; vN=mat3(uModel)*aNrm; vC=aCol; vEm=aEm; vMat=aMat; vSh=uLightVP*w; gl_Position=uVP*w; }\n";
    /**
     * A depth-only shadow pass. It uses the same uModel and uLightVP that SCENE_VS combines into
     * vSh, so shadowAt compares against depths produced by the same transforms.
     */
    static final String SHADOW_VS = "in vec3 aPos; uniform mat4 uModel, uLightVP; void main(){ gl_Position=uLightVP*uModel*vec4(aPos,1.); }\n";
    /**
     * The colour value is unused because only depth is needed from the shadow map.
     */
    static final String SHADOW_FS = "out vec4 frag; void main(){ frag=vec4(1.); }\n";
    /**
     * Rebuilds each pixel's view ray by unprojecting vUv at the far plane with uInvVP and
     * subtracting uCam, so uCam must be the eye that uInvVP was built from. The base is a
     * horizon-to-zenith gradient with exponent 0.45 plus a warm glow. Stars come from a grid of
     * dir×260 cells where about 0.35% of cells (hash > 0.9965) get a round twinkling dot, faded
     * near the horizon. The moon is drawn where the cosine to uMoonDir passes 0.99955..0.99968,
     * with a three-lobe halo around it. Aurora and clouds project the ray onto a plane by dividing
     * by y plus a small offset, so they only appear above the horizon, and uAurora scales the
     * aurora (0 removes it). Rays below the horizon become flat fog colour.
     */
    static final String SKY_FS = "float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }\n"
            + "float hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }\n"
            + "float vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }\n"
            + "float fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }\n"
            + "in vec2 vUv; out vec4 frag;\n"
            + "uniform mat4 uInvVP; uniform vec3 uCam, uMoonDir, uFogCol; uniform float uTime, uAurora;\n"
            + "void main(){\n vec4 a=uInvVP*vec4(vUv*2.-1.,1.,1.); vec3 dir=normalize(a.xyz/a.w-uCam);\n"
            + " float y=dir.y;\n"
            + " vec3 zen=vec3(0.003,0.005,0.018), hor=vec3(0.085,0.058,0.085);\n"
            + " vec3 glow=vec3(0.16,0.08,0.035)*exp(-max(y,0.)*7.);\n" // warm light-pollution glow near the horizon
            + " vec3 col=mix(hor,zen,pow(clamp(y,0.,1.),0.45))+glow;\n"
            + " vec3 sd=dir*260.; vec3 c=floor(sd); float h=hash(c);\n"
            + " float st=step(0.9965,h)*smoothstep(0.14,0.,length(fract(sd)-0.5))*(0.55+0.45*sin(uTime*(1.5+h*4.)+h*90.));\n"
            + " col+=vec3(0.85,0.85,1.)*st*1.6*smoothstep(0.02,0.25,y);\n"
            + " float md=dot(dir,normalize(uMoonDir));\n"
            + " float disc=smoothstep(0.99955,0.99968,md);\n"
            + " vec3 mdir=dir-normalize(uMoonDir); float cr=fbm(mdir.xy*900.+mdir.z*500.);\n" // noise for craters on the disc
            + " col=mix(col,vec3(1.,0.96,0.88)*(5.5+2.5*cr),disc);\n"
            + " col+=vec3(0.55,0.5,0.75)*(pow(max(md,0.),700.)*0.9+pow(max(md,0.),40.)*0.10+pow(max(md,0.),6.)*0.03);\n" // halo around the moon
            + " if(y>0.){ vec2 uv=dir.xz/(y+0.12);\n" // aurora curtains
            + "  float n=fbm(vec2(uv.x*0.35+uTime*0.015,uv.y*0.2));\n"
            + "  float band=exp(-pow((uv.y+1.6+sin(uv.x*0.45+uTime*0.04)*0.9+n*1.6),2.)*0.9);\n"
            + "  float curt=0.5+0.5*sin(uv.x*3.2+n*7.+uTime*0.25); curt=pow(curt,3.)*0.8+0.2;\n"
            + "  vec3 ac=mix(vec3(0.2,0.9,0.75),vec3(0.65,0.25,1.0),smoothstep(0.,0.6,y)+0.3*n);\n"
            + "  col+=ac*band*curt*smoothstep(0.02,0.35,y)*0.22*uAurora; }\n"
            + " if(y>0.){ vec2 cu=dir.xz/(y+0.08)*0.35+vec2(uTime*0.004,uTime*0.002);\n" // dark cloud deck, lit by moon
            + "  float cl=smoothstep(0.42,0.86,fbm(cu*1.3)+0.12*fbm(cu*5.));\n"
            + "  cl*=1.-0.75*smoothstep(0.995,0.9996,md);\n" // thin the clouds over the moon disc
            + "  vec3 cc=mix(vec3(0.17,0.09,0.24),vec3(0.06,0.045,0.11),smoothstep(0.,0.45,y));\n"
            + "  cc+=vec3(0.5,0.45,0.7)*pow(max(md,0.),30.)*0.35;\n"
            + "  col=mix(col,cc,cl*0.88*smoothstep(0.,0.1,y)); }\n"
            + " col=mix(col,uFogCol,exp(-max(y,0.)*9.)*0.92);\n" // aerial perspective: haze wall hugging the horizon
            + " if(y<0.) col=uFogCol;\n"
            + " frag=vec4(col,1.);\n}\n";
    /**
     * Animates snow entirely from uTime. Each flake falls at its own speed, drifts with uWind,
     * sways, and is wrapped by mod into a uBox-sized box centred on the camera, so flakes leaving
     * one side re-enter on the other. Example with uBox.y=20 and the camera at y=0: p.y=−15 gives
     * mod(−5, 20)−10 = 5. Flakes inside uNoMin..uNoMax are sent to clip (2,2,2), outside the view
     * volume. Point size converts 0.012..0.032 world units to pixels through uVH·uP[1][1]/depth,
     * clamped to 1..60. Alpha fades with distance (8..45), very close up (0.1..0.6), below one
     * pixel, and for large points by 4/px, down to 0.25. Light falloff uses (1−l²/r²)²/(l²+1),
     * unlike the scene's fourth-power curve. gl_PointSize only takes effect when program point
     * size is enabled.
     */
    static final String SNOW_VS = "in vec3 aPos; in vec3 aNrm;\n" // aNrm.x = fall speed, aNrm.y = random seed
            + "uniform mat4 uV, uP; uniform vec3 uCam, uBox; uniform float uTime, uSize, uVH; uniform vec2 uWind;\n"
            + "uniform int uNumL; uniform vec3 uLPos[" + MAXL + "]; uniform vec3 uLCol[" + MAXL + "]; uniform float uLRad[" + MAXL + "];\n"
            + "uniform vec3 uMoonCol; uniform vec3 uNoMin, uNoMax;\n"
            + "out vec3 vCol; out float vA;\n"
            + "void main(){\n"
            + " float sp=aNrm.x, seed=aNrm.y;\n"
            + " vec3 p=aPos; p.y-=uTime*sp; p.xz+=uWind*uTime*(0.6+0.4*seed);\n"
            + " p.x+=sin(uTime*(0.7+seed)+seed*40.)*0.35; p.z+=cos(uTime*(0.5+seed*0.8)+seed*20.)*0.35;\n"
            + " p=mod(p-uCam+uBox*0.5,uBox)+uCam-uBox*0.5;\n"
            + " if(all(greaterThan(p,uNoMin))&&all(lessThan(p,uNoMax))){ gl_Position=vec4(2.,2.,2.,1.); gl_PointSize=1.; vA=0.; vCol=vec3(0.); return; }\n" // hide particles inside the uNoMin..uNoMax box
            + " vec4 mv=uV*vec4(p,1.); gl_Position=uP*mv;\n"
            + " float z=max(-mv.z,0.05); float px=(0.012+0.02*seed)*uVH*uP[1][1]/(z);\n"
            + " gl_PointSize=clamp(px,1.,60.);\n"
            + " vec3 c=uMoonCol*0.35+vec3(0.05,0.05,0.09);\n"
            + " for(int i=0;i<uNumL;i++){ vec3 d=uLPos[i]-p; float l2=dot(d,d); float f=clamp(1.-l2/(uLRad[i]*uLRad[i]),0.,1.); c+=uLCol[i]*f*f/(l2+1.)*1.6; }\n"
            + " vCol=c; vA=smoothstep(45.,8.,z)*smoothstep(0.1,0.6,z)*(px<1.?px:1.)*clamp(4./px,0.25,1.);\n"
            + "}\n";
    /**
     * Turns each point sprite into a soft disc from gl_PointCoord. It is fully opaque inside a
     * radius of 0.1 and transparent at 0.5, with straight (non-premultiplied) alpha.
     */
    static final String SNOW_FS = "in vec3 vCol; in float vA; out vec4 frag;\n"
            + "void main(){ float d=length(gl_PointCoord-0.5); float a=smoothstep(0.5,0.1,d); frag=vec4(vCol*1.4,a*vA*0.95); }\n";
    /**
     * Screen-space AO, worked out in view space from the depth buffer via uInvP. Depth ≥ 0.99999
     * (sky) returns 1, meaning no occlusion. The normal comes from neighbouring reconstructed
     * positions and is flipped to face the eye. Fourteen samples lie on a golden-angle spiral
     * (2.39996 rad) with a random per-pixel start angle, lifted along N. The radius R follows
     * distance: at z=−10, R=0.4; beyond 30 units it caps at 1.2. A sample counts when the stored
     * surface is at least 0.03 nearer than the sample, faded by R over the depth gap so distant
     * occluders count less. Off-screen samples are skipped but still divided by 14, so they count
     * as open. The result is raised to the power 1.6 and written to all channels, and FINAL_FS
     * reads the red channel.
     */
    static final String SSAO_FS = "in vec2 vUv; out vec4 frag; uniform sampler2D uDepth; uniform mat4 uInvP, uP; uniform vec2 uTexel;\n"
            + "vec3 vpos(vec2 uv){ float d=texture(uDepth,uv).r; vec4 p=uInvP*vec4(uv*2.-1.,d*2.-1.,1.); return p.xyz/p.w; }\n"
            + "float h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\n"
            + "void main(){\n"
            + " float d=texture(uDepth,vUv).r; if(d>=0.99999){ frag=vec4(1.); return; }\n"
            + " vec3 P=vpos(vUv);\n"
            + " vec3 N=normalize(cross(vpos(vUv+vec2(uTexel.x,0.))-P, vpos(vUv+vec2(0.,uTexel.y))-P)); if(dot(N,-P)<0.) N=-N;\n"
            + " vec3 T=normalize(cross(N,abs(N.y)<0.9?vec3(0,1,0):vec3(1,0,0))); vec3 B=cross(N,T);\n"
            + " float R=clamp(-P.z*0.04,0.25,1.2), ao=0., a0=h(vUv*vec2(1733.,977.))*6.2831;\n"
            + " for(int i=0;i<14;i++){ float fi=float(i); float a=a0+fi*2.39996; float r=sqrt((fi+0.5)/14.)*R;\n"
            + "  vec3 S=P+(T*cos(a)+B*sin(a))*r+N*r*0.55;\n"
            + "  vec4 c=uP*vec4(S,1.); vec2 suv=c.xy/c.w*0.5+0.5; if(suv.x<0.||suv.y<0.||suv.x>1.||suv.y>1.) continue;\n"
            + "  float sz=vpos(suv).z; float range=smoothstep(0.,1.,R/abs(P.z-sz));\n"
            + "  ao+=(sz>=S.z+0.03?1.:0.)*range; }\n"
            + " ao=1.-ao/14.; frag=vec4(vec3(pow(clamp(ao,0.,1.),1.6)),1.);\n}\n";

}
