// Converts each video that Luna.html sends to MP4 with ffmpeg's WebAssembly core, loaded once.
importScripts("ffmpeg-core.js");
const core = createFFmpegCore();
let count = 0;

onmessage = async ({data}) => {
    try {
        const ffmpeg = await core;
        const output = "output-" + ++count + ".mp4";
        ffmpeg.FS.writeFile(data.name, new Uint8Array(data.bytes));
        const code = ffmpeg.exec("-i", data.name, output);
        ffmpeg.reset();
        ffmpeg.FS.unlink(data.name);
        if (code !== 0) {
            throw new Error("ffmpeg a renvoyé " + code);
        }
        const bytes = ffmpeg.FS.readFile(output);
        ffmpeg.FS.unlink(output);
        postMessage({name: data.name, bytes}, [bytes.buffer]);
    } catch (error) {
        postMessage({error: String(error.message || error)});
    }
};
