#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in vec3 Normal;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 PoseMat;
uniform mat3 NormalMat;
uniform ivec2 LightCoords;

out vec4 vertexColor;
out vec2 texCoord0;

// A baked bone: its pose and light come from uniforms, set once per bone.
void main() {
    gl_Position = ProjMat * ModelViewMat * PoseMat * vec4(Position, 1.0);
    vec3 n = normalize(NormalMat * Normal);
    float shade = 0.6 + 0.4 * max(n.y, 0.0);
    vertexColor = Color * vec4(vec3(shade), 1.0) * texelFetch(Sampler2, LightCoords / 16, 0);
    texCoord0 = UV0;
}
