# Stand-in for the video hosts: media the server makes itself, no fetched files. A 64x64 H.264 picture (I_PCM
# macroblocks, grey) at 1 frame/s, as an MP4 file of SECONDS seconds (movies, episodes), as an endless live MPEG-TS
# stream (channels), plus WebVTT and SRT subtitles.
import struct
import zlib

SECONDS = 30
MBS = 16  # 4x4 macroblocks
VTT = b"WEBVTT\n\n00:00.000 --> 00:30.000\nLegenda de exemplo\n"
SRT = b"1\n00:00:00,000 --> 00:00:30,000\nLegenda de exemplo\n"


class Bits:
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> i) & 1 for i in range(n - 1, -1, -1)]
        return self

    def ue(self, v):
        v += 1
        return self.u(2 * v.bit_length() - 1, v)

    def align(self, bit=0):
        while len(self.bits) % 8:
            self.bits.append(bit)
        return self

    def raw(self, data):
        self.bits += [(b >> i) & 1 for b in data for i in range(7, -1, -1)]
        return self

    def nal(self, header):
        self.u(1, 1).align()
        data = bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))
        out, zeros = bytearray([header]), 0
        for b in data:  # emulation prevention
            if zeros >= 2 and b <= 3:
                out.append(3)
                zeros = 0
            out.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(out)


SPS = Bits().u(8, 66).u(8, 0xC0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(3).ue(3).u(4, 0b1100).nal(0x67)
PPS = Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).ue(0).ue(0).ue(0).u(3, 0).nal(0x68)
PCM = bytes([0x80] * 384)


def frame(n):
    """NAL units of frame n: an IDR every 5 frames, otherwise a P frame of skipped macroblocks."""
    if n % 5 == 0:
        b = Bits().ue(0).ue(7).ue(0).u(4, 0).ue(n // 5 % 2).u(2, 0).ue(0)
        for _ in range(MBS):
            b.ue(25).align().raw(PCM)
        return [b.nal(0x65)]
    return [Bits().ue(0).ue(5).ue(0).u(4, n % 5).u(3, 0).ue(0).ue(MBS).nal(0x41)]


def box(kind, *parts):
    data = b"".join(parts)
    return struct.pack(">I", 8 + len(data)) + kind + data


def full(kind, version_flags, *parts):
    return box(kind, struct.pack(">I", version_flags), *parts)


def mp4(seconds=SECONDS):
    samples = [b"".join(struct.pack(">I", len(n)) + n for n in frame(i)) for i in range(seconds)]
    ms = seconds * 1000
    avcc = box(b"avcC", bytes([1, 66, 0xC0, 10, 0xFF, 0xE1]), struct.pack(">H", len(SPS)), SPS,
               b"\x01", struct.pack(">H", len(PPS)), PPS)
    avc1 = box(b"avc1", bytes(6), struct.pack(">H", 1), bytes(16), struct.pack(">HH", 64, 64),
               struct.pack(">II", 0x480000, 0x480000), bytes(4), struct.pack(">H", 1), bytes(32),
               struct.pack(">hh", 24, -1), avcc)

    def moov(offset):
        stbl = box(b"stbl", full(b"stsd", 0, struct.pack(">I", 1), avc1),
                   full(b"stts", 0, struct.pack(">III", 1, seconds, 1000)),
                   full(b"stss", 0, struct.pack(">I", (seconds + 4) // 5),
                        *[struct.pack(">I", i + 1) for i in range(0, seconds, 5)]),
                   full(b"stsc", 0, struct.pack(">IIII", 1, 1, seconds, 1)),
                   full(b"stsz", 0, struct.pack(">II", 0, seconds), *[struct.pack(">I", len(s)) for s in samples]),
                   full(b"stco", 0, struct.pack(">II", 1, offset)))
        minf = box(b"minf", full(b"vmhd", 1, bytes(8)),
                   box(b"dinf", full(b"dref", 0, struct.pack(">I", 1), full(b"url ", 1))), stbl)
        mdia = box(b"mdia", full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, 1000, ms, 0x55C4, 0)),
                   full(b"hdlr", 0, bytes(4), b"vide", bytes(12), b"Video\0"), minf)
        matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        tkhd = full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, ms), bytes(8), struct.pack(">HHHH", 0, 0, 0, 0),
                    matrix, struct.pack(">II", 64 << 16, 64 << 16))
        mvhd = full(b"mvhd", 0, struct.pack(">IIII", 0, 0, 1000, ms), struct.pack(">IH", 0x10000, 0x100),
                    bytes(10), matrix, bytes(24), struct.pack(">I", 2))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))

    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomavc1")
    head = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(head) + box(b"mdat", *samples)


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = (crc << 1) ^ 0x104C11DB7 if crc & 0x80000000 else crc << 1
    return crc & 0xFFFFFFFF


def section(table_id, ext, body):
    head = bytes([table_id]) + struct.pack(">HHBBB", 0xB000 | (len(body) + 9), ext, 0xC1, 0, 0)
    data = head + body
    return data + struct.pack(">I", crc32_mpeg(data))


PAT = section(0, 1, struct.pack(">HH", 1, 0xF000 | 0x1000))
PMT = section(2, 1, struct.pack(">HH", 0xE100, 0xF000) + bytes([0x1B]) + struct.pack(">HH", 0xE100, 0xF000))


def packets(pid, payload, counter, pcr=None):
    """188-byte TS packets carrying payload (a PSI section or a PES packet); returns (bytes, next counter)."""
    out, first = b"", True
    while payload or first:
        adapt = None
        if first and pcr is not None:
            base = pcr * 90000
            adapt = bytes([0x10]) + struct.pack(">IH", base >> 1 & 0xFFFFFFFF, (base & 1) << 15 | 0x7E00)
        elif len(payload) < 184:
            adapt = b"" if len(payload) == 183 else b"\x00"
        room = 184 if adapt is None else 183 - len(adapt)
        if len(payload) < room:
            adapt, room = adapt + b"\xff" * (room - len(payload)), len(payload)
        chunk, payload = payload[:room], payload[room:]
        field = b"" if adapt is None else bytes([len(adapt)]) + adapt
        head = struct.pack(">BHB", 0x47, (0x4000 if first else 0) | pid, (0x10 if adapt is None else 0x30) | counter)
        out += head + field + chunk
        counter, first = (counter + 1) % 16, False
    return out, counter


def live():
    """Endless MPEG-TS of the same picture, frame n at n seconds: a live channel with no known end."""
    counters, n = [0, 0, 0], 0
    while True:
        pat, counters[0] = packets(0, b"\x00" + PAT, counters[0])
        pmt, counters[1] = packets(0x1000, b"\x00" + PMT, counters[1])
        annexb = b"".join(b"\x00\x00\x00\x01" + u for u in [b"\x09\xf0", SPS, PPS] + frame(n * 5))
        pts = n * 90000
        header = bytes([0x21 | (pts >> 29 & 0x0E), pts >> 22 & 0xFF, (pts >> 14 & 0xFE) | 1, pts >> 7 & 0xFF,
                        (pts << 1 & 0xFE) | 1])
        pes = b"\x00\x00\x01\xe0\x00\x00\x80\x80\x05" + header + annexb
        video, counters[2] = packets(0x100, pes, counters[2], pcr=n)
        yield pat + pmt + video
        n += 1


FILES = {"sample.mp4": ("video/mp4", mp4), "sample.vtt": ("text/vtt", lambda: VTT),
         "sample.srt": ("application/x-subrip", lambda: SRT)}
