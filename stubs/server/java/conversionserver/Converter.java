// Stand-in for the remote conversion service's engine: the stand-in server's converter computes
// each result from the uploaded file with served libraries (Apache POI, PDFBox, the JDK), never a
// fixed file. One reader per family of formats gives text lines or an image, one writer per output.
package conversionserver;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public final class Converter {

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");
    private static final PDRectangle PAGE = PDRectangle.A4;
    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 10;
    private static final float LEADING = 12;
    // About what fits a slide at the default 18 pt.
    private static final int LINES_PER_SLIDE = 20;
    private static final float DPI = 100;

    public static final class Result {
        public final byte[] data;
        /** The result's extension, without its dot. */
        public final String extension;

        private Result(byte[] data, String extension) {
            this.data = data;
            this.extension = extension;
        }
    }

    private interface Output {
        void writeTo(OutputStream out) throws IOException;
    }

    /** One page's result; pages count from 1. */
    private interface PageOutput {
        byte[] page(int page) throws IOException;
    }

    private Converter() {
    }

    public static Result convert(byte[] input, String inputExtension, String conversionType) throws Exception {
        String extension = inputExtension.toLowerCase(Locale.ROOT);
        boolean image = IMAGES.contains(extension);
        switch (conversionType) {
            case "2PDF":
            case "XPS2PDF":
                return new Result(image ? pdf(image(input)) : pdf(lines(input, extension)), "pdf");
            case "PDF2DOC":
            case "CC-IMG2DOC":
            case "CC-PUB2DOC":
            case "XPS2DOC":
                return new Result(image ? docx(image(input)) : docx(lines(input, extension)), "docx");
            case "PDF2XLS":
            case "XPS2XLS":
                return new Result(xlsx(lines(input, extension)), "xlsx");
            case "PDF2PPTX":
            case "XPS2PPT":
                return new Result(pptx(lines(input, extension)), "pptx");
            case "PDF2TXT":
                return new Result(String.join("\n", lines(input, extension)).getBytes(StandardCharsets.UTF_8), "txt");
            case "PDF2JPEG":
                return jpegs(input);
            case "PDF2DWG":
                return drawings(input);
            // The server catches this and marks the job FAILED.
            default:
                throw new UnsupportedOperationException("No served library converts " + conversionType);
        }
    }

    private static List<String> lines(byte[] input, String extension) throws Exception {
        List<String> lines;
        switch (extension) {
            case "xls":
            case "xlsx":
                lines = sheetLines(input);
                break;
            case "pdf":
                try (PDDocument document = Loader.loadPDF(input)) {
                    lines = split(new PDFTextStripper().getText(document));
                }
                break;
            case "xps":
                lines = zipXmlLines(input, ".fpage");
                break;
            case "odt":
            case "ods":
            case "odp":
                lines = zipXmlLines(input, "content.xml");
                break;
            case "txt":
            case "log":
                lines = split(new String(input, StandardCharsets.UTF_8));
                break;
            case "rtf":
                // RTF is 7-bit with escapes, so Latin-1 hands its bytes over unchanged.
                lines = split(swingText(new RTFEditorKit(), new InputStreamReader(new ByteArrayInputStream(input), StandardCharsets.ISO_8859_1)));
                break;
            case "mht":
            case "mhtml":
                lines = split(swingText(new HTMLEditorKit(), new StringReader(mhtHtml(input))));
                break;
            default:
                // Word, PowerPoint and Publisher: POI picks the extractor from the file's own signature.
                try (POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(input))) {
                    lines = split(extractor.getText());
                }
        }
        // Control characters other than tab would make the Office writers' XML unreadable.
        lines.replaceAll(line -> line.replaceAll("[\\x00-\\x08\\x0B-\\x1F]", " "));
        return lines;
    }

    private static List<String> split(String text) {
        return new ArrayList<>(Arrays.asList(text.split("\\R")));
    }

    private static List<String> sheetLines(byte[] input) throws IOException {
        List<String> lines = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(input))) {
            DataFormatter formatter = new DataFormatter();
            // The values Excel saved, as no evaluator knows every function.
            formatter.setUseCachedValuesForFormulaCells(true);
            for (Sheet sheet : workbook) {
                lines.add(sheet.getSheetName());
                for (Row row : sheet) {
                    StringJoiner cells = new StringJoiner("\t");
                    for (Cell cell : row) {
                        cells.add(formatter.formatCellValue(cell));
                    }
                    lines.add(cells.toString());
                }
                lines.add("");
            }
        }
        return lines;
    }

    // XPS keeps its text in the Glyphs of its fixed pages, OpenDocument in the paragraphs of content.xml.
    private static List<String> zipXmlLines(byte[] input, String partSuffix) throws Exception {
        List<String> lines = new ArrayList<>();
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(input))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().endsWith(partSuffix)) {
                    continue;
                }
                // The parser closes its stream at the end of the part, which would close the whole zip.
                XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(zip.readAllBytes()));
                StringBuilder line = new StringBuilder();
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        String name = reader.getLocalName();
                        if (name.equals("Glyphs") && reader.getAttributeValue(null, "UnicodeString") != null) {
                            lines.add(reader.getAttributeValue(null, "UnicodeString"));
                        } else if (name.equals("p") || name.equals("h")) {
                            line.setLength(0);
                        } else if (name.equals("tab")) {
                            line.append('\t');
                        } else if (name.equals("s")) {
                            line.append(' ');
                        }
                    } else if (event == XMLStreamConstants.CHARACTERS) {
                        line.append(reader.getText());
                    } else if (event == XMLStreamConstants.END_ELEMENT
                            && (reader.getLocalName().equals("p") || reader.getLocalName().equals("h"))) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                }
            }
        }
        return lines;
    }

    private static String swingText(EditorKit kit, Reader in) throws Exception {
        Document document = kit.createDefaultDocument();
        // The MHT part's charset was already applied; a meta tag must not restart the read.
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        kit.read(in, document, 0);
        return document.getText(0, document.getLength());
    }

    // The HTML part of a MIME archive, decoded; a bare HTML file with headers is its own single part.
    private static String mhtHtml(byte[] input) throws IOException {
        String archive = new String(input, StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";\\r\\n]+)").matcher(archive);
        String[] parts = boundary.find() ? archive.split(Pattern.quote("--" + boundary.group(1))) : new String[] {archive};
        for (String part : parts) {
            Matcher bodyStart = Pattern.compile("\\r?\\n\\r?\\n").matcher(part);
            if (!bodyStart.find()) {
                continue;
            }
            String headers = part.substring(0, bodyStart.start()).toLowerCase(Locale.ROOT);
            String body = part.substring(bodyStart.end());
            if (!headers.matches("(?s).*content-type:\\s*text/html.*")) {
                continue;
            }
            byte[] bytes;
            if (headers.matches("(?s).*content-transfer-encoding:\\s*base64.*")) {
                bytes = Base64.getMimeDecoder().decode(body.trim());
            } else if (headers.matches("(?s).*content-transfer-encoding:\\s*quoted-printable.*")) {
                bytes = quotedPrintable(body);
            } else {
                bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            }
            Matcher charset = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(headers);
            return new String(bytes, charset.find() ? charset.group(1) : "UTF-8");
        }
        throw new IOException("No HTML part in the archive");
    }

    private static byte[] quotedPrintable(String body) {
        String text = body.replaceAll("=\\r?\\n", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '=' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(text.charAt(i));
            }
        }
        return out.toByteArray();
    }

    private static BufferedImage image(byte[] input) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(input));
        if (image == null) {
            throw new IOException("No image reader for this file");
        }
        return image;
    }

    private static byte[] bytes(Output output) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            List<String> pageLines = new ArrayList<>();
            for (String line : lines) {
                pageLines.addAll(wrap(winAnsi(font, line), font, PAGE.getWidth() - 2 * MARGIN));
            }
            int perPage = (int) ((PAGE.getHeight() - 2 * MARGIN) / LEADING);
            for (int first = 0; first == 0 || first < pageLines.size(); first += perPage) {
                PDPage page = new PDPage(PAGE);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, FONT_SIZE);
                    content.setLeading(LEADING);
                    content.newLineAtOffset(MARGIN, PAGE.getHeight() - MARGIN);
                    for (String line : pageLines.subList(first, Math.min(first + perPage, pageLines.size()))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            return bytes(document::save);
        }
    }

    // A standard 14 font only encodes WinAnsi; anything else would make showText throw.
    private static String winAnsi(PDFont font, String line) throws IOException {
        StringBuilder text = new StringBuilder();
        for (char c : line.replace("\t", "    ").toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                text.append(c);
            } catch (IllegalArgumentException e) {
                text.append('?');
            }
        }
        return text.toString();
    }

    private static List<String> wrap(String line, PDFont font, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        int start = 0;
        int space = -1;
        float lineWidth = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == ' ') {
                space = i;
            }
            lineWidth += font.getStringWidth(line.substring(i, i + 1)) * FONT_SIZE / 1000;
            if (lineWidth > width && i > start) {
                int end = space > start ? space : i;
                lines.add(line.substring(start, end));
                start = end == space ? end + 1 : end;
                i = start - 1;
                space = -1;
                lineWidth = 0;
            }
        }
        lines.add(line.substring(start));
        return lines;
    }

    private static byte[] pdf(BufferedImage image) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PAGE);
            document.addPage(page);
            float scale = Math.min(1, Math.min((PAGE.getWidth() - 2 * MARGIN) / image.getWidth(),
                    (PAGE.getHeight() - 2 * MARGIN) / image.getHeight()));
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(LosslessFactory.createFromImage(document, image),
                        MARGIN, PAGE.getHeight() - MARGIN - height, width, height);
            }
            return bytes(document::save);
        }
    }

    private static byte[] docx(List<String> lines) throws IOException {
        try (XWPFDocument document = new XWPFDocument()) {
            for (String line : lines) {
                document.createParagraph().createRun().setText(line);
            }
            return bytes(document::write);
        }
    }

    private static byte[] docx(BufferedImage image) throws Exception {
        try (XWPFDocument document = new XWPFDocument()) {
            // Fits the picture within the margins of a Letter/A4 page, in points.
            double scale = Math.min(1, Math.min(450.0 / image.getWidth(), 650.0 / image.getHeight()));
            byte[] png = bytes(out -> ImageIO.write(image, "png", out));
            document.createParagraph().createRun().addPicture(new ByteArrayInputStream(png),
                    XWPFDocument.PICTURE_TYPE_PNG, "image.png",
                    Units.toEMU(image.getWidth() * scale), Units.toEMU(image.getHeight() * scale));
            return bytes(document::write);
        }
    }

    private static byte[] xlsx(List<String> lines) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < lines.size(); i++) {
                sheet.createRow(i).createCell(0).setCellValue(lines.get(i));
            }
            return bytes(workbook::write);
        }
    }

    private static byte[] pptx(List<String> lines) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow()) {
            java.awt.Dimension size = show.getPageSize();
            for (int first = 0; first == 0 || first < lines.size(); first += LINES_PER_SLIDE) {
                XSLFTextBox box = show.createSlide().createTextBox();
                box.setAnchor(new Rectangle(36, 36, size.width - 72, size.height - 72));
                box.setWordWrap(true);
                box.setText(String.join("\n", lines.subList(first, Math.min(first + LINES_PER_SLIDE, lines.size()))));
            }
            return bytes(show::write);
        }
    }

    private static Result jpegs(byte[] input) throws IOException {
        try (PDDocument document = Loader.loadPDF(input)) {
            PDFRenderer renderer = new PDFRenderer(document);
            return perPage(document, "jpg", page -> jpeg(renderer.renderImageWithDPI(page - 1, DPI, ImageType.RGB)));
        }
    }

    // No served library writes DWG, so each page becomes a minimal drawing in AutoCAD's plain ASCII
    // exchange form (DXF text) under the .dwg name: one TEXT entity per line of the page's own text.
    private static Result drawings(byte[] input) throws IOException {
        try (PDDocument document = Loader.loadPDF(input)) {
            return perPage(document, "dwg", page -> drawing(document, page));
        }
    }

    // One page's result stands alone; several come back as one zip of page1, page2, ...
    private static Result perPage(PDDocument document, String extension, PageOutput output) throws IOException {
        if (document.getNumberOfPages() == 1) {
            return new Result(output.page(1), extension);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                zip.putNextEntry(new ZipEntry("page" + page + "." + extension));
                zip.write(output.page(page));
            }
        }
        return new Result(out.toByteArray(), "zip");
    }

    private static byte[] drawing(PDDocument document, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        List<String> lines = split(stripper.getText(document));
        StringBuilder dxf = new StringBuilder("0\nSECTION\n2\nENTITIES\n");
        for (int i = 0; i < lines.size(); i++) {
            // Group codes: 8 layer, 10/20 insertion point, 40 height, 1 the text; each line lower than the last.
            dxf.append("0\nTEXT\n8\n0\n10\n0\n20\n").append(-i * LEADING).append("\n40\n").append(FONT_SIZE)
                    .append("\n1\n").append(lines.get(i)).append('\n');
        }
        return dxf.append("0\nENDSEC\n0\nEOF\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        return bytes(out -> ImageIO.write(image, "jpg", out));
    }
}
