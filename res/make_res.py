#!/usr/bin/env python3
"""Makes the game's data files in this folder, and the index `0` that lists them.

Run: python3 res/make_res.py   (needs Pillow, `pip install pillow`, and the DejaVu fonts).
The forms are those of ../shared/RESOURCES.md. Pictures are plain placeholders; the text is ours.
"""
import math, os, struct
from PIL import Image, ImageDraw, ImageFont

HERE = os.path.dirname(os.path.abspath(__file__))
FONT_TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"


def out(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


def utf(s):
    b = s.encode("utf-8")  # the same as modified UTF-8 for these characters
    return struct.pack(">H", len(b)) + b


def table(strings):
    return struct.pack(">i", len(strings)) + b"".join(utf(s) for s in strings)


# ---------------------------------------------------------------- text
# GameClass.TEXT_* ids 0..77. ':' starts a new line in multi-line text, '%' is drawn as ':'.
TEXT = {
    "e": [
        "", "New game", "Options", "Quit", "Yes", "No", "Are you sure?", "Good", "Settings",
        "Music volume", "Sound volume", "Credits", "About", "Off", "On", "OK", "Next", "Select",
        "Back", "Press any button", "Language", "English", "Fran\u00e7ais", "Italiano", "Deutsch",
        "Espa\u00f1ol", "Portugu\u00eas", "Enable sound?", "Vibration", "Continue?", "More",
        "Game saved", "Menu", "Main menu", "Start game", "Load game", "Help", "Language", "Skip",
        "Compass", "Made by the Compass team",
        "Lyra's journey north, from Oxford to the ice.:Thank you for playing!",
        "Compass", "1.0.0", "The Compass team",
        "Guide Lyra from Jordan College to the far north. Find the alethiometer, Iorek's armour and her father.",
        "Run with 4 and 6 (or left and right), jump with 2 (or up); 1 and 3 jump to the left and right. 8 (or down) crouches, 2 stands up, 8 again drops through a thin floor. Jump at a ledge, or up at a thin floor, to climb onto it.",
        "Press 5 to throw a stone, also while crouching or in a jump.:Menus%:Select = ",
        "At an up or down arrow, press 2 or 8 to go through.:In a cut scene, press # or 5 to go on. In the fight, press 5 when the arrow is on the target.",
        "Enemies and long falls cost health. When it runs out, answer Yes to \"Continue?\" to start the stage again.:Progress is saved at the end of each stage. Load game carries on from the last stage reached.",
        "Game over", "You lost a life", "Cut scene", "Jordan College", "London docks", "Trollesund",
        "Bolvangar", "Ice sheets", "Music", "Pause", "More games",
        "More games are waiting for you in our catalogue.", "Free trial", "Start trial",
        "Get the game", "Get it", "Start", "Exit",
        "Thank you for playing the trial of Compass!",
        "Get the full game to follow Lyra all the way north.",
        ":Trial version%:you can play for # seconds.", ":Your trial is over.", "Exit trial",
        "Resume", "Game not saved", "You won!", "You lost!", "Loading",
    ],
    "f": [
        "", "Nouvelle partie", "Options", "Quitter", "Oui", "Non", "Êtes-vous sûr\u00a0?", "Bien", "Réglages",
        "Volume de la musique", "Volume des sons", "Crédits", "À propos", "désactivée", "activée", "OK", "Suivant",
        "Choisir", "Retour", "Appuyez sur une touche", "Langue", "English", "Fran\u00e7ais", "Italiano", "Deutsch",
        "Espa\u00f1ol", "Portugu\u00eas", "Activer le son\u00a0?", "Vibration", "Continuer\u00a0?", "Plus",
        "Partie sauvegardée", "Menu", "Menu principal", "Jouer", "Charger la partie", "Aide", "Langue", "Passer",
        "Compass", "Créé par l'équipe Compass",
        "Le voyage de Lyra vers le nord, d'Oxford jusqu'aux glaces.:Merci d'avoir joué\u00a0!",
        "Compass", "1.0.0", "L'équipe Compass",
        "Guidez Lyra de Jordan College jusqu'au Grand Nord. Trouvez l'aléthiomètre et l'armure de Iorek, puis le père de Lyra.",
        "Courez avec 4 et 6 (ou gauche et droite), sautez avec 2 (ou haut)\u00a0; 1 et 3 sautent en biais. 8 (ou bas) pour s'accroupir, 2 pour se relever, 8 encore pour traverser un plancher mince. Sautez vers un rebord, ou sous un plancher mince, pour y grimper.",
        "Appuyez sur 5 pour que Lyra lance une pierre, même accroupie ou en plein saut.:Menus\u00a0%:Choisir = ",
        "Devant une flèche vers le haut ou le bas, appuyez sur 2 ou 8 pour passer.:Pendant une scène, Touche prog # ou 5 pour continuer. Au combat, appuyez sur 5 quand la flèche est sur la cible.",
        "Ennemis et longues chutes coûtent de la santé. Si elle s'épuise, répondez Oui à «\u00a0Continuer\u00a0?\u00a0» pour reprendre le niveau.:Sauvegarde à chaque fin de niveau. Charger la partie reprend au dernier niveau atteint.",
        "Partie terminée", "Vous avez perdu une vie", "Cinématique", "Jordan College", "Docks de Londres",
        "Trollesund", "Bolvangar", "Banquise", "Musique", "Pause", "Plus de jeux",
        "D'autres jeux vous attendent dans notre catalogue.", "Essai gratuit", "Commencer l'essai",
        "Obtenir le jeu", "Obtenir", "Démarrer", "Quitter",
        "Merci d'avoir essayé Compass\u00a0!",
        "Procurez-vous le jeu complet pour suivre Lyra jusqu'au Grand Nord.",
        ":Version d'essai\u00a0%:vous pouvez jouer # secondes.", ":Votre essai est terminé.", "Quitter l'essai",
        "Reprendre", "Partie non sauvegardée", "Vous avez gagné\u00a0!", "Vous avez perdu\u00a0!", "Chargement",
    ],
    "i": [
        "", "Nuova partita", "Opzioni", "Esci", "Sì", "No", "Sei sicuro?", "Bene", "Impostazioni",
        "Volume musica", "Volume effetti", "Riconoscimenti", "Informazioni", "disattivata", "attivata", "OK",
        "Avanti", "Seleziona", "Indietro", "Premi un tasto", "Lingua", "English", "Fran\u00e7ais", "Italiano",
        "Deutsch", "Espa\u00f1ol", "Portugu\u00eas", "Attivare l'audio?", "Vibrazione", "Continuare?", "Altro",
        "Partita salvata", "Menu", "Menu principale", "Gioca", "Carica partita", "Aiuto", "Lingua", "Salta",
        "Compass", "Realizzato dal team Compass",
        "Il viaggio di Lyra verso nord, da Oxford fino ai ghiacci.:Grazie per aver giocato!",
        "Compass", "1.0.0", "Il team Compass",
        "Guida Lyra dal Jordan College fino al lontano nord. Trova l'aletiometro e l'armatura di Iorek, poi il padre di Lyra.",
        "Corri con 4 e 6 (o sinistra e destra), salta con 2 (o su); 1 e 3 saltano in diagonale. 8 (o giù) per abbassarti, 2 per rialzarti, ancora 8 per attraversare un pavimento sottile. Salta verso una sporgenza, o sotto un pavimento sottile, per arrampicarti.",
        "Premi 5 per lanciare un sasso, anche in salto o quando ti abbassi.:Menu%:Scegli = ",
        "Davanti a una freccia in su o in giù, premi 2 o 8 per passare.:In una scena, premi il tasto funzione a # o 5 per proseguire. Nel combattimento, premi 5 quando la freccia è sul bersaglio.",
        "Nemici e cadute dall'alto tolgono salute. Quando finisce, rispondi Sì a «Continuare?» per ricominciare il livello.:La partita si salva alla fine di ogni livello. Carica partita riprende dall'ultimo livello raggiunto.",
        "Fine partita", "Hai perso una vita", "Filmato", "Jordan College", "Porto di Londra", "Trollesund",
        "Bolvangar", "Banchisa", "Musica", "Pausa", "Altri giochi",
        "Altri giochi ti aspettano nel nostro catalogo.", "Prova gratuita", "Inizia la prova",
        "Ottieni il gioco", "Ottieni", "Inizia", "Esci",
        "Grazie per aver provato Compass!",
        "Ottieni il gioco completo per seguire Lyra fino al lontano nord.",
        ":Versione di prova%:puoi giocare per # secondi.", ":La prova è terminata.", "Esci dalla prova",
        "Riprendi", "Partita non salvata", "Hai vinto!", "Hai perso!", "Caricamento",
    ],
    "g": [
        "", "Neues Spiel", "Optionen", "Beenden", "Ja", "Nein", "Bist du sicher?", "Gut", "Einstellungen",
        "Musiklautstärke", "Effektlautstärke", "Mitwirkende", "Über das Spiel", "aus", "an", "OK", "Weiter",
        "Auswählen", "Zurück", "Beliebige Taste drücken", "Sprache", "English", "Fran\u00e7ais", "Italiano",
        "Deutsch", "Espa\u00f1ol", "Portugu\u00eas", "Ton einschalten?", "Vibration", "Weiterspielen?", "Mehr",
        "Spiel gespeichert", "Menü", "Hauptmenü", "Spiel starten", "Spiel laden", "Hilfe", "Sprache",
        "Überspringen",
        "Compass", "Ein Spiel des Compass-Teams",
        "Lyras Reise nach Norden, von Oxford bis ins Eis.:Danke fürs Spielen!",
        "Compass", "1.0.0", "Das Compass-Team",
        "Führe Lyra vom Jordan College in den hohen Norden. Finde das Alethiometer und Ioreks Panzer, und dann Lyras Vater.",
        "Mit 4 und 6 (oder links und rechts) läufst du, mit 2 (oder oben) springst du; 1 und 3 springen schräg. Mit 8 (oder unten) duckst du dich, mit 2 stehst du auf, mit 8 fällst du durch dünne Böden. Spring an Kanten und dünne Böden, um hinaufzuklettern.",
        "Mit 5 wirfst du einen Stein, auch geduckt oder im Sprung.:Menüs%:Auswahl = ",
        "An einem Pfeil nach oben oder unten kommst du mit 2 oder 8 hindurch.:In einer Szene geht es mit Softkey # oder 5 weiter. Im Kampf drückst du 5, wenn der Pfeil auf dem Ziel steht.",
        "Gegner und tiefe Stürze kosten Gesundheit. Ist sie weg, startet Ja bei »Weiterspielen?« den Abschnitt neu.:Gespeichert wird am Ende jedes Abschnitts. Spiel laden macht beim letzten erreichten Abschnitt weiter.",
        "Spiel vorbei", "Ein Leben verloren", "Zwischenszene", "Jordan College", "Londoner Hafen",
        "Trollesund", "Bolvangar", "Eisfelder", "Musik", "Pause", "Mehr Spiele",
        "Weitere Spiele erwarten dich in unserem Katalog.", "Kostenlos testen", "Test starten",
        "Vollversion holen", "Holen", "Start", "Beenden",
        "Danke, dass du die Testversion von Compass gespielt hast!",
        "Hol dir die Vollversion und folge Lyra bis in den hohen Norden.",
        ":Testversion%:Du kannst # Sekunden spielen.", ":Deine Testzeit ist vorbei.", "Test beenden",
        "Fortsetzen", "Spiel nicht gespeichert", "Gewonnen!", "Verloren!", "Laden",
    ],
    "s": [
        "", "Nueva partida", "Opciones", "Salir", "Sí", "No", "¿Estás seguro?", "Bien", "Ajustes",
        "Volumen de música", "Volumen de sonido", "Créditos", "Acerca de", "desactivada", "activada", "Aceptar",
        "Siguiente", "Elegir", "Atrás", "Pulsa cualquier tecla", "Idioma", "English", "Fran\u00e7ais", "Italiano",
        "Deutsch", "Espa\u00f1ol", "Portugu\u00eas", "¿Activar el sonido?", "Vibración", "¿Continuar?", "Más",
        "Partida guardada", "Menú", "Menú principal", "Jugar", "Cargar partida", "Ayuda", "Idioma", "Saltar",
        "Compass", "Creado por el equipo Compass",
        "El viaje de Lyra hacia el norte, de Oxford hasta el hielo.:¡Gracias por jugar!",
        "Compass", "1.0.0", "El equipo Compass",
        "Guía a Lyra desde el Jordan College hasta el lejano norte. Encuentra el aletiómetro y la armadura de Iorek, y luego al padre de Lyra.",
        "Corre con 4 y 6 (o izquierda y derecha) y salta con 2 (o arriba); 1 y 3 saltan a la izquierda y a la derecha. Con 8 (o abajo) te agachas, con 2 te levantas y con 8 otra vez atraviesas un suelo fino. Salta hacia un saliente, o bajo un suelo fino, para trepar a él.",
        "Pulsa 5 para lanzar una piedra, también al agacharte o al saltar.:Menús%:Elegir = ",
        "Ante una flecha hacia arriba o hacia abajo, pulsa 2 u 8 para pasar.:En una escena, pulsa Tec. multif. # o 5 para seguir. En el combate, pulsa 5 cuando la flecha esté sobre el objetivo.",
        "Los enemigos y las caídas largas quitan salud. Si se agota, responde Sí a «¿Continuar?» para repetir la fase.:La partida se guarda al final de cada fase. Cargar partida sigue desde la última alcanzada.",
        "Fin de la partida", "Has perdido una vida", "Escena", "Jordan College", "Muelles de Londres",
        "Trollesund", "Bolvangar", "Campos de hielo", "Música", "Pausa", "Más juegos",
        "Más juegos te esperan en nuestro catálogo.", "Prueba gratis", "Empezar prueba",
        "Consigue el juego", "Conseguir", "Empezar", "Salir",
        "¡Gracias por jugar a la prueba de Compass!",
        "Consigue el juego completo para seguir a Lyra hasta el lejano norte.",
        ":Versión de prueba%:puedes jugar # segundos.", ":Tu prueba ha terminado.", "Salir de la prueba",
        "Reanudar", "Partida no guardada", "¡Has ganado!", "¡Has perdido!", "Cargando",
    ],
}

# Cut scene texts, ids 1..20 as GameControl.customCutScenes names them (0 unused).
CUT = {
    "e": [
        "",
        "Jordan College, Oxford. Lyra and her daemon Pan creep through the college where she grew up.",
        "The Master's study is locked. A key must be somewhere in the college.",
        "Voices behind the door... the Master means to poison Lord Asriel's wine!",
        "The Master gives Lyra the alethiometer. \"Keep it secret, child.\" Now the journey north begins.",
        "Trollesund, the port of the north. Somewhere here an armoured bear drinks away his days.",
        "A piece of Iorek's armour! The townsfolk took it from him.",
        "Iorek has his armour back. Now he will go north with Lyra.",
        "The bear's armour is whole again, sky-iron bright as the snow.",
        "The ice sheets. Wind and snow, and nothing but white as far as the eye can see.",
        "Lights in the sky... the Aurora. Lord Asriel must be close.",
        "The door is locked, and the key lies high up. Pan can reach it. Guide him to the key!",
        "Iorek Byrnison, the armoured bear. Men stole his armour and he will not fight without it.",
        "Find my armour, little one, and I will serve you.",
        "A great ice bear blocks the way. There is no going round him% Iorek must fight!",
        "Iorek has won! The ice bear bows his head and lets them pass.",
        "A witch's warning. \"Beware, child% the ones who hunt you fly on the wind.\"",
        "The alethiometer is hidden somewhere in this hall. Find it before the scholars come.",
        "Lord Asriel! Father, I have come so far to find you.",
        "Asriel looks at the alethiometer, and then at Lyra. \"You should not have come here.\"",
        "The bridge to the stars is open. Lyra's journey has only begun... The End.",
    ],
    "f": [
        "",
        "Jordan College, Oxford. Lyra et son daemon Pan se faufilent dans le collège où elle a grandi.",
        "Le bureau du Maître est fermé à clé. Il doit y avoir une clé quelque part dans le collège.",
        "Des voix derrière la porte... Le Maître veut empoisonner le vin de Lord Asriel\u00a0!",
        "Le Maître confie l'aléthiomètre à Lyra. «\u00a0Garde-le secret, mon enfant.\u00a0» Le voyage vers le nord commence.",
        "Trollesund, le port du Nord. Quelque part ici, un ours en armure passe ses journées à boire.",
        "Une pièce de l'armure de Iorek\u00a0! La ville la lui avait prise.",
        "Iorek a retrouvé son armure. Désormais, il part vers le nord avec Lyra.",
        "L'armure de l'ours est de nouveau entière, de fer céleste brillant comme la neige.",
        "La banquise. Du vent, de la neige, et du blanc à perte de vue.",
        "Des lumières dans le ciel... l'Aurore. Lord Asriel n'est plus très loin.",
        "La porte est fermée et la clé est tout là-haut. Pan peut l'atteindre. Guidez-le jusqu'à la clé\u00a0!",
        "Iorek Byrnison, l'ours en armure. Des hommes lui ont volé son armure, et sans elle il ne se battra pas.",
        "Retrouve mon armure, petite, et je te servirai.",
        "Un grand ours des glaces barre le chemin. Impossible de le contourner\u00a0% Iorek doit se battre\u00a0!",
        "Iorek a gagné\u00a0! L'ours des glaces baisse la tête et les laisse passer.",
        "L'avertissement d'une sorcière. «\u00a0Prends garde, enfant\u00a0% ceux qui te traquent volent sur le vent.\u00a0»",
        "L'aléthiomètre est caché quelque part dans cette salle. Trouvez-le avant l'arrivée des érudits.",
        "Lord Asriel\u00a0! Père, je suis venue de si loin pour vous trouver.",
        "Asriel regarde l'aléthiomètre, puis Lyra. «\u00a0Tu n'aurais pas dû venir ici.\u00a0»",
        "Le pont vers les étoiles est ouvert. Le voyage de Lyra ne fait que commencer... Fin.",
    ],
    "i": [
        "",
        "Jordan College, Oxford. Lyra e il suo daimon Pan si aggirano furtivi per il college dove lei è cresciuta.",
        "Lo studio del Rettore è chiuso. Da qualche parte nel college deve esserci una chiave.",
        "Voci dietro la porta... il Rettore vuole avvelenare il vino di Lord Asriel!",
        "Il Rettore affida a Lyra l'aletiometro. «Tienilo segreto, bambina.» Ora comincia il viaggio verso nord.",
        "Trollesund, il porto del nord. Da qualche parte qui un orso corazzato passa i giorni a bere.",
        "Un pezzo dell'armatura di Iorek! La città gliel'aveva tolta.",
        "Iorek ha riavuto la sua armatura. Ora andrà a nord con Lyra.",
        "L'armatura dell'orso è di nuovo intera, ferro celeste lucente come la neve.",
        "La banchisa. Vento e neve, e nient'altro che bianco a perdita d'occhio.",
        "Luci nel cielo... l'Aurora. Lord Asriel dev'essere vicino.",
        "La porta è chiusa e la chiave è lassù in alto. Pan può raggiungerla. Guidalo fino alla chiave!",
        "Iorek Byrnison, l'orso corazzato. Gli uomini gli hanno rubato l'armatura, e senza di essa non combatterà.",
        "Trova la mia armatura, piccola, e ti servirò.",
        "Un grande orso dei ghiacci sbarra la strada. Non si può aggirarlo% Iorek deve combattere!",
        "Iorek ha vinto! L'orso dei ghiacci china il capo e li lascia passare.",
        "L'avvertimento di una strega. «Attenta, bambina% chi ti dà la caccia vola sul vento.»",
        "L'aletiometro è nascosto da qualche parte in questa sala. Trovalo prima che arrivino gli studiosi.",
        "Lord Asriel! Padre, ho fatto tanta strada per trovarti.",
        "Asriel guarda l'aletiometro, poi Lyra. «Non saresti dovuta venire qui.»",
        "Il ponte verso le stelle è aperto. Il viaggio di Lyra è appena cominciato... Fine.",
    ],
    "g": [
        "",
        "Jordan College, Oxford. Lyra und ihr Daemon Pan schleichen durch das College, in dem sie aufgewachsen ist.",
        "Das Arbeitszimmer des Rektors ist verschlossen. Irgendwo im College muss ein Schlüssel sein.",
        "Stimmen hinter der Tür... der Rektor will Lord Asriels Wein vergiften!",
        "Der Rektor gibt Lyra das Alethiometer. »Halte es geheim, Kind.« Nun beginnt die Reise nach Norden.",
        "Trollesund, der Hafen des Nordens. Irgendwo hier vertrinkt ein Panzerbär seine Tage.",
        "Ein Stück von Ioreks Panzer! Die Stadt hatte ihm den Panzer abgenommen.",
        "Iorek hat seinen Panzer wieder. Nun zieht er mit Lyra nach Norden.",
        "Der Panzer des Bären ist wieder ganz, Himmelseisen, hell wie der Schnee.",
        "Die Eisfelder. Wind und Schnee, und nichts als Weiß, so weit das Auge reicht.",
        "Lichter am Himmel... das Nordlicht. Lord Asriel muss nahe sein.",
        "Die Tür ist verschlossen, und der Schlüssel liegt hoch oben. Pan kommt hin. Führe ihn zum Schlüssel!",
        "Iorek Byrnison, der Panzerbär. Menschen haben ihm seinen Panzer gestohlen, und ohne ihn kämpft er nicht.",
        "Finde meinen Panzer, Kleine, und ich werde dir dienen.",
        "Ein großer Eisbär versperrt den Weg. An ihm kommt niemand vorbei% Iorek muss kämpfen!",
        "Iorek hat gewonnen! Der Eisbär senkt den Kopf und lässt sie vorbei.",
        "Die Warnung einer Hexe. »Hüte dich, Kind% die dich jagen, fliegen auf dem Wind.«",
        "Das Alethiometer ist irgendwo in diesem Saal versteckt. Finde es, bevor die Gelehrten kommen.",
        "Lord Asriel! Vater, ich bin so weit gereist, um dich zu finden.",
        "Asriel sieht das Alethiometer an und dann Lyra. »Du hättest nicht herkommen sollen.«",
        "Die Brücke zu den Sternen ist offen. Lyras Reise hat gerade erst begonnen... Ende.",
    ],
    "s": [
        "",
        "Jordan College, Oxford. Lyra y su daimonion Pan recorren a hurtadillas el college donde ella creció.",
        "El estudio del Rector está cerrado. Tiene que haber una llave en algún lugar del college.",
        "Voces tras la puerta... ¡el Rector quiere envenenar el vino de Lord Asriel!",
        "El Rector le da a Lyra el aletiómetro. «Guárdalo en secreto, niña.» Ahora empieza el viaje al norte.",
        "Trollesund, el puerto del norte. En algún lugar de aquí, un oso acorazado se pasa los días bebiendo.",
        "¡Una pieza de la armadura de Iorek! La gente del pueblo se la quitó.",
        "Iorek ha recuperado su armadura. Ahora irá al norte con Lyra.",
        "La armadura del oso vuelve a estar entera, de hierro celeste brillante como la nieve.",
        "Los campos de hielo. Viento y nieve, y nada más que blanco hasta donde alcanza la vista.",
        "Luces en el cielo... la Aurora. Lord Asriel debe de estar cerca.",
        "La puerta está cerrada y la llave está muy alta. Pan puede alcanzarla. ¡Guíalo hasta la llave!",
        "Iorek Byrnison, el oso acorazado. Unos hombres le robaron la armadura y sin ella no luchará.",
        "Encuentra mi armadura, pequeña, y te serviré.",
        "Un gran oso de hielo bloquea el camino. No hay forma de rodearlo% ¡Iorek debe luchar!",
        "¡Iorek ha ganado! El oso de hielo agacha la cabeza y los deja pasar.",
        "La advertencia de una bruja. «Cuidado, niña% los que te persiguen vuelan con el viento.»",
        "El aletiómetro está escondido en algún lugar de esta sala. Encuéntralo antes de que lleguen los eruditos.",
        "¡Lord Asriel! Padre, he venido desde muy lejos para encontrarte.",
        "Asriel mira el aletiómetro y luego a Lyra. «No deberías haber venido.»",
        "El puente hacia las estrellas está abierto. El viaje de Lyra no ha hecho más que empezar... Fin.",
    ],
}

# ---------------------------------------------------------------- font
FONT_CHARS = ("".join(chr(c) for c in range(32, 127))
              + "\u00c0\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00ce\u00cf\u00d4\u00d6\u00d9\u00db\u00dc"
              + "\u00e0\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef\u00f4\u00f6\u00f9\u00fb\u00fc"
              + "\u00ff\u0152\u0153\u00df\u00f1\u00d1\u00e1\u00ed\u00f3\u00fa\u00c1\u00cd\u00d3\u00da"
              + "\u00ec\u00f2\u00cc\u00d2\u00a1\u00bf\u00ab\u00bb\u2019\u2013\u2026\u00a0")


def png_bytes(img, **kw):
    import io
    b = io.BytesIO()
    img.save(b, "PNG", **kw)
    return b.getvalue()


def make_font():
    """m.f: glyph sheet of FONT_CHARS, indexed PNG, 0 transparent, 1 the ink (recoloured by Font)."""
    ttf = ImageFont.truetype(FONT_TTF, 11)
    height, baseline, sheet_w = 14, 11, 256
    advances = [int(round(ttf.getlength(c))) + 1 for c in FONT_CHARS]
    x = y = 0
    places = []
    for a in advances:
        if x + a > sheet_w:
            x, y = 0, y + height
        places.append((x, y))
        x += a
    sheet = Image.new("P", (sheet_w, y + height), 0)
    sheet.putpalette([255, 0, 255, 255, 255, 255])
    for c, a, (gx, gy) in zip(FONT_CHARS, advances, places):
        cell = Image.new("P", (a, height), 0)  # drawn alone, so that no glyph reaches into another
        draw = ImageDraw.Draw(cell)
        draw.fontmode = "1"
        draw.text((0, baseline), c, fill=1, font=ttf, anchor="ls")
        sheet.paste(cell, (gx, gy))
    png = png_bytes(sheet, transparency=0, optimize=False)
    return (struct.pack(">bbbbhh", height, baseline, 0, 4, 1, sheet_w) + utf(FONT_CHARS)
            + struct.pack(">h", 0) + bytes(advances) + struct.pack(">h", len(png)) + png)


# ---------------------------------------------------------------- pictures
def placeholder(w, h, colour, label="", frames_across=1, frames_down=1):
    """A plain RGBA picture: each frame a filled box with a darker border and an optional label."""
    img = Image.new("RGBA", (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    fw, fh = w // frames_across, h // frames_down
    dark = tuple(c // 2 for c in colour) + (255,)
    for j in range(frames_down):
        for i in range(frames_across):
            draw.rectangle([i * fw, j * fh, i * fw + fw - 1, j * fh + fh - 1], fill=colour + (255,), outline=dark)
    if label:
        ttf = ImageFont.truetype(FONT_TTF, 11)
        draw.text((w // 2, h // 2), label, fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def pictures():
    sl = Image.new("RGBA", (83, 76), (0, 0, 0, 0))
    sl.paste(placeholder(83, 27, (40, 60, 160), "Dalderel"), (0, 0))
    sl.paste(placeholder(83, 49, (160, 120, 40), "Compass"), (0, 27))
    return {
        "sl": sl,
        "t": placeholder(176, 220, (20, 30, 70)),
        "tt": placeholder(140, 40, (180, 140, 40), "COMPASS"),
        "glu": placeholder(60, 30, (40, 60, 160), "Dalderel"),
    }


# ---------------------------------------------------------------- gameplay pictures
def sheet(fw, fh, across, colour, letter="", down=1):
    """A sprite sheet of across x down frames of fw x fh: each a rounded box with a letter."""
    img = Image.new("RGBA", (fw * across, fh * down), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    dark = tuple(c // 2 for c in colour) + (255,)
    ttf = ImageFont.truetype(FONT_TTF, 9)
    for j in range(down):
        for i in range(across):
            x, y = i * fw, j * fh
            draw.rounded_rectangle([x + 1, y + 1, x + fw - 2, y + fh - 1], radius=3, fill=colour + (255,), outline=dark)
            draw.rectangle([x + 3, y + 3, x + 4, y + 4], fill=(0, 0, 0, 255))  # an eye: it faces left, the game flips it
            if letter:
                draw.text((x + fw // 2, y + fh // 2 + 1), letter, fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def lyra(first):
    """Lyra's sheet p1..p5: 4 frames across and 2 down, 24x32 each; frame numbers first..first+7."""
    img = Image.new("RGBA", (96, 64), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    ttf = ImageFont.truetype(FONT_TTF, 8)
    for f in range(8):
        x, y = (f % 4) * 24, (f // 4) * 32
        draw.ellipse([x + 7, y + 1, x + 16, y + 10], fill=(240, 200, 160, 255), outline=(120, 80, 40, 255))
        draw.rectangle([x + 14, y + 4, x + 15, y + 5], fill=(0, 0, 0, 255))
        draw.polygon([(x + 11, y + 10), (x + 4, y + 27), (x + 19, y + 27)], fill=(200, 90, 40, 255))
        draw.rectangle([x + 7, y + 27, x + 9, y + 31], fill=(90, 60, 30, 255))
        draw.rectangle([x + 14, y + 27, x + 16, y + 31], fill=(90, 60, 30, 255))
        draw.text((x + 12, y + 20), str(first + f), fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def game_pictures():
    pics = {
        "menubar": placeholder(176, 16, (30, 30, 60)),
        "sticon": placeholder(6, 6, (150, 150, 150)),
        "hud_key": sheet(10, 10, 1, (230, 200, 40)),
        "pan": sheet(16, 14, 11, (150, 100, 50), "P"),
        # AI.Enemy_Filenames, frames across as AI.Enemy_SpritesAcrossAndDown
        "pigeon": sheet(16, 16, 6, (130, 130, 150), "p"),
        "dog": sheet(24, 16, 7, (140, 90, 40), "d"),
        "owl": sheet(16, 16, 5, (110, 80, 50), "o"),
        "proff": sheet(24, 32, 8, (60, 60, 60), "S"),
        "icebears": sheet(40, 32, 8, (220, 230, 240), "B"),
        "cop": sheet(24, 32, 7, (40, 60, 120), "C"),
        "key": sheet(16, 16, 1, (230, 200, 40), "K"),
        "door": sheet(16, 32, 1, (120, 70, 20), "D"),
        "witch": sheet(24, 24, 5, (60, 20, 80), "W"),
        "breath": sheet(16, 16, 3, (230, 230, 230)),
        "hitsplat": sheet(16, 16, 3, (230, 40, 40)),
        "cour_up": sheet(16, 16, 1, (240, 120, 160), "+"),
        "icebear": sheet(48, 32, 1, (200, 200, 210), "I"),
        "icebearg": sheet(48, 32, 6, (200, 170, 60), "I"),
        "jc": sheet(16, 16, 1, (220, 180, 40), "A"),
        "rightarr": sheet(16, 16, 3, (40, 200, 40), ">"),
        "asriel": sheet(24, 32, 1, (90, 30, 30), "L"),
        "uparr": sheet(16, 16, 3, (40, 200, 40), "^"),
        "downarr": sheet(16, 16, 3, (40, 200, 40), "v"),
        "fox": sheet(24, 16, 10, (220, 110, 30), "f"),
    }
    for part in ("belly", "foot", "hand", "head", "brain"):
        pics["iorek_" + part] = sheet(16, 16, 1, (170, 170, 190), part[0].upper())
        pics["hud_iorek_" + part] = sheet(10, 10, 1, (170, 170, 190))
    for i in range(5):
        pics["p%d" % (i + 1)] = lyra(i * 8)
    return pics


# ---------------------------------------------------------------- maps
# The writers below take plain descriptions and give the bytes of RESOURCES.md's map files.
# An area is a list of equal rows of characters, one character a metablock; LEGEND gives each
# character (metablock of the stage's .mod, entry of hit_lib_v1.hit).

def rgb15(r, g, b):
    return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


MAGENTA = rgb15(255, 0, 255)  # transparent
# Palettes, 16 colours each (entry 0 transparent); pixel value v of palette slot n is colour n*16+v.
PALETTES = [
    [MAGENTA, rgb15(120, 80, 50), rgb15(210, 170, 90), rgb15(90, 90, 110)] + [MAGENTA] * 12,  # 0: stage 00
]
# (stage, area, palette numbers): the palette slots of each area that a stage opens
PAL_ENTRIES = [(0, a, [0]) for a in range(11)]

# hit_lib_v1.hit: 16 cells (4x4, row by row) per collision metablock; 0 empty, 1 solid, 2 soft
HITS = [[0] * 16, [1] * 16, [2] * 16]

# The characters of a stage: pixel rows of 4 values; char k of PLAIN_CHARS is filled with value k
PLAIN_CHARS = [[[k] * 4] * 4 for k in range(16)]
# A metablock: 16 cells (flips, palette slot, char); metablock 0 blank, metablock k plain char k
PLAIN_BLOCKS = [[(0, 0, k)] * 16 for k in range(16)]

LEGEND = {".": (0, 0), "#": (1, 1), "-": (2, 2)}  # empty, solid floor/wall, soft platform


def csr_file(chars):
    out_ = b""
    for c in chars:
        for row in c:
            out_ += bytes([row[0] << 4 | row[1], row[2] << 4 | row[3]])
    return out_


def mod_file(blocks):
    out_ = bytes(4)
    for cells in blocks:
        for flips, pal, char in cells:
            out_ += bytes([flips << 4 | pal]) + struct.pack(">H", char)
    return out_


def hit_file(hits):
    return b"".join(bytes(h) for h in hits)


def col_file(entries, palettes):
    table_ = b""
    for stage, area, pals in entries:
        table_ += bytes([area, len(pals) << 4 | stage]) + bytes(pals)
    colours = b"".join(struct.pack(">H", c) for p in palettes for c in p)
    return struct.pack(">HH", 4 + len(table_), 0) + table_ + colours


def layer(rows):
    """(width, height, tiles, hits) of a layer given as rows of LEGEND characters."""
    assert len(set(len(r) for r in rows)) == 1, rows
    tiles = [LEGEND[c][0] for r in rows for c in r]
    hits = [LEGEND[c][1] for r in rows for c in r]
    return len(rows[0]), len(rows), tiles, hits


def srn_file(stage, areas):
    """areas: list of (area number, layer 1 rows, layer 2 rows or None); layer 0 is left out."""
    out_ = b""
    for area, rows1, rows2 in areas:
        w1, h1, t1, hit1 = layer(rows1)
        w2, h2, t2, _ = layer(rows2) if rows2 else (0, 0, [], [])
        out_ += struct.pack(">bbbbbbbb", stage, area, 0, 0, w1, h1, w2, h2)
        out_ += struct.pack(">%dH" % len(hit1), *hit1) + struct.pack(">%dH" % len(t1), *t1)
        out_ += struct.pack(">%dH" % len(t2), *t2)
    return out_


def stage_files(stage, areas):
    name = "%02d" % stage
    return {name + "_v1.srn": srn_file(stage, areas), name + "_4x4.csr": csr_file(PLAIN_CHARS),
            name + "_b3.mod": mod_file(PLAIN_BLOCKS)}


# Stage 00, Jordan College. Exits (Map.jordan_exits) are openings in the edge columns, each over the
# floor one row below the exit's y (Lyra arrives there: the row of y itself must be open, as
# Map_GetFloor starts its search a pixel above the next row); objects (AI.JC_AI_Room*) stand on the floors below them.
# Lyra is 2 metablocks tall: she walks up 1-block steps (not in areas 7-10), climbs walls of 2-3
# blocks and soft platforms that her head reaches, and drops through soft floors.
JORDAN = [
    (0, [  # start at (15,10); loft with two story triggers; pigeons over the stairs
        "#...................#",
        "#....................",
        "#....................",
        "#....................",
        "########.............",
        "#########............",
        "##########...........",
        "###########..........",
        "############.........",
        "#############........",
        "#####################",
        "#####################",
    ], None),
    (1, [  # upper left from area 0, down a shaft to the hall and area 2; upper right from area 10
        "########################",
        "..........#####.........",
        "..........#####.........",
        "..........#####.........",
        "########-.#####.........",
        "#.........##############",
        "#.........#............#",
        "#.........#............#",
        "#.######-##............#",
        "#.........#............#",
        "#.........#............#",
        "#.........#............#",
        "########-.#............#",
        "#.........#............#",
        "#.........#............#",
        "#.........#............#",
        "#.######-##............#",
        "#.......................",
        "#.......................",
        "#.......................",
        "########################",
        "########################",
    ], None),
    (2, [  # corridor to the door; behind it soft platforms up to the key's ledge, for Pan
        "####...............#",
        "####...............#",
        "############.......#",
        "############------.#",
        "############.......#",
        "############.------#",
        "############.......#",
        "############------.#",
        "############.......#",
        "############.------#",
        "############.......#",
        "############------.#",
        "....................",
        ".............------.",
        "....................",
        "####################",
        "####################",
    ], None),
    (3, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "........................",
        "........................",
        "................###.....",
        "########################",
        "########################",
        "########################",
    ], None),
    (4, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "..........-----.........",
        "........................",
        "........................",
        "########################",
        "########################",
        "########################",
    ], None),
    (5, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "........................",
        "...............##.......",
        "...............##.......",
        "########################",
        "########################",
        "########################",
    ], None),
    (6, [  # both exits on the left: the lower one to area 5, the upper one to area 7
        "################",
        "#..............#",
        "...............#",
        "...............#",
        "...............#",
        "######----.....#",
        "#..............#",
        "#..............#",
        "........----...#",
        "...............#",
        "...............#",
        "################",
        "################",
        "################",
    ], None),
    (7, [  # areas 7-10: no steps of one block, the game does not lift Lyra onto them here
        "########################",
        "#......................#",
        "........................",
        "........................",
        "........................",
        "##########...###########",
        "##########...###########",
        "########################",
        "########################",
        "########################",
    ], None),
    (8, [
        "####################",
        "#..................#",
        "....................",
        "....................",
        "....................",
        "####################",
        "####################",
        "####################",
        "####################",
        "####################",
    ], None),
    (9, [
        "####################",
        "#..................#",
        "#...................",
        "#...................",
        "#...................",
        "#............#######",
        "#............#######",
        ".............#######",
        ".......#############",
        ".......#############",
        "####################",
        "####################",
    ], None),
    (10, [
        "################",
        "#..............#",
        "...............#",
        "...............#",
        "...............#",
        "#####..........#",
        "#####..........#",
        "#####...........",
        "#########.......",
        "#########.......",
        "################",
        "################",
    ], None),
]


# Stages 02 (Trollesund) and 04 (Ice sheets). Trollesund's areas are streets joined by centre exits
# (Map.trollsund_exits, all at y 8: Lyra stands on the floor row 9 below them, by the arrows of
# AI.TL_AI_Room*); walls close both ends. Ice sheets (Map.icesheet_exits) go left to right:
# area 0's floor is row 9, where the fight (Fight.fighty) stands, and wider than the x at which
# AI stops Lyra before the fight; area 2's floor is row 7, under Asriel's feet.
LEGEND["o"] = (3, 0)  # a lamp of layer 2, drawn in front of Lyra
PALETTES.append([MAGENTA, rgb15(70, 60, 60), rgb15(110, 90, 70), rgb15(240, 210, 90)] + [MAGENTA] * 12)  # 1
PALETTES.append([MAGENTA, rgb15(190, 220, 240), rgb15(120, 160, 200), rgb15(250, 250, 255)] + [MAGENTA] * 12)  # 2
PAL_ENTRIES.extend([(2, a, [1]) for a in range(4)] + [(4, a, [2]) for a in range(3)])


def street(width, floor, left_wall=True, right_wall=True, height=12):
    """Rows of an area: open air above the floor row, ground below, walls at the closed ends."""
    air = ("#" if left_wall else ".") + "." * (width - 2) + ("#" if right_wall else ".")
    return [air] * floor + ["#" * width] * (height - floor)


def lamps(width, xs, floor=9, height=12):
    """Layer 2 rows: lamp posts two blocks high standing on the floor at the given x."""
    post = "".join("o" if x in xs else "." for x in range(width))
    return ["." * width] * (floor - 2) + [post, post] + ["." * width] * (height - floor)


TROLLESUND = [
    (0, street(56, 9), lamps(56, (6, 20, 36, 44))),  # start (52,3); Iorek at 46; exits up at 13 and 49
    (1, street(60, 9), lamps(60, (8, 31, 42))),  # exits at 13, 19, 26, 48, 54; objects to x 57
    (2, street(60, 9), lamps(60, (9, 27, 46))),  # exits at 13, 20, 33, 40, 54, 57
    (3, street(60, 9), None),  # exits down at 10, 30, 41; the brain at 56
]
ICE_SHEETS = [
    (0, street(46, 9, True, False), None),  # start (1,8); ice bear at 26; exit right
    (1, street(24, 8, False, False), None),  # witches to x 15; exits left and right
    (2, street(34, 7, False, True), None),  # Asriel at 29.5, his feet on row 7
]


def fight_pictures():
    """Fight.java: fbs (the ice bear) and fbg (Iorek) 5 frames across, bloodsplat 3 across."""
    return {"fbs": sheet(48, 40, 5, (220, 230, 240), "B"), "fbg": sheet(48, 40, 5, (200, 170, 60), "I"),
            "bloodsplat": sheet(16, 16, 3, (200, 20, 20))}

def map_files():
    # another stage: a list like JORDAN (layer 2 rows where Map.Layer2OnFront names the area), its
    # PAL_ENTRIES and PALETTES, and files.update(stage_files(n, THAT_LIST)) here
    files = stage_files(0, JORDAN)
    files.update(stage_files(2, TROLLESUND))
    files.update(stage_files(4, ICE_SHEETS))
    files["pal_lib_v1.col"] = col_file(PAL_ENTRIES, PALETTES)
    files["hit_lib_v1.hit"] = hit_file(HITS)
    return files


# ---------------------------------------------------------------- sound and tables
def midi():
    """t.mid: format 0, one track, a short tune."""
    ev = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0\x49"  # tempo 500000 us, flute
    for note in (60, 64, 67, 72, 67, 64, 60):
        ev += b"\x00\x90" + bytes([note, 90]) + b"\x60\x80" + bytes([note, 0])
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", len(ev)) + ev


def sin_table():
    return b"".join(struct.pack(">h", int(round(4096 * math.sin(2 * math.pi * i / 1024)))) for i in range(256))


def main():
    files = {"sin.bin": sin_table(), "m.f": make_font(), "t.mid": midi()}
    for lang, strings in TEXT.items():
        assert len(strings) == 78, lang
        assert len(CUT[lang]) == 21 and strings[48].count("#") == strings[70].count("#") == 1, lang
        files[lang + ".utf8"] = table(strings)
        files[lang + "c.utf8"] = table(CUT[lang])
        missing = set("".join(strings + CUT[lang])) - set(FONT_CHARS)
        assert not missing, (lang, missing)
    for name, img in pictures().items():
        files[name + ".png"] = png_bytes(img)
    for name, img in game_pictures().items():
        files[name + ".png"] = png_bytes(img)
    for name, img in fight_pictures().items():
        files[name + ".png"] = png_bytes(img)
    files.update(map_files())
    for name, data in files.items():
        out(name, data)
    # The index lists every data file in this folder (type -1: read from the jar by its own name).
    names = sorted(n for n in os.listdir(HERE) if n not in ("0", os.path.basename(__file__)))
    index = struct.pack(">i", len(names))
    for n in names:
        index += utf(n) + struct.pack(">hii", -1, 0, os.path.getsize(os.path.join(HERE, n)))
    out("0", index)


if __name__ == "__main__":
    main()
